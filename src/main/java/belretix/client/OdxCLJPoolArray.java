package belretix.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Members of a pool, each locked or unlocked; not synchronized, the owner synchronizes on the
 * pool itself.
 */
public final class OdxCLJPoolArray<T>
{
	private ArrayList<T> m_members = new ArrayList<T>();
	private ArrayList<Boolean> m_locked = new ArrayList<Boolean>();	// parallel to m_members

	// adds an unlocked member
	protected void add(T member)
	{
		m_members.add(member);
		// Both lists always grow together, so index i of m_locked is the lock state of index i of
		// m_members.
		m_locked.add(Boolean.FALSE);
	}

	// adds a member that is already locked
	protected void addLock(T member)
	{
		m_members.add(member);
		m_locked.add(Boolean.TRUE);
	}

	// locks and returns an unlocked member, or null when all are locked
	protected T lock()
	{
		// Members are handed out in the order they were added, first unlocked one first.
		for(int i = 0; i < m_members.size(); i++)
		{
			if(!m_locked.get(i))
			{
				m_locked.set(i, Boolean.TRUE);
				return m_members.get(i);
			}
		}
		return null;
	}

	// a member no longer in the pool (after clear) stays out of it
	protected void unlock(T member)
	{
		// indexOf matches by equals and takes the first match, so a member added twice is unlocked
		// at its first position only.
		int i = m_members.indexOf(member);
		if(i >= 0)
			m_locked.set(i, Boolean.FALSE);
	}

	protected Iterator<T> iterator()
	{
		// Callers can read the members but not remove them through this iterator.
		return Collections.unmodifiableList(m_members).iterator();
	}

	protected void clear()
	{
		// Lock state goes too, so unlock later ignores members that were locked at this point.
		m_members.clear();
		m_locked.clear();
	}
}
