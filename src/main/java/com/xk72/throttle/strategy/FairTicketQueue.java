/*
 * Grants turns in arrival order. acquireTurn appends a node and waits until it becomes the head;
 * releaseTurn removes the head and wakes the waiters. Released nodes go onto a free list and are
 * reused.
 */
package com.xk72.throttle.strategy;

class FairTicketQueue {

	private QueueNode head;
	private QueueNode tail;
	private QueueNode free;
	private QueueNode freeTail;

	private QueueNode obtainNode() {
		QueueNode node;
		if (free != null) {
			node = free;
			free = node.next;
			if (freeTail == node)
				freeTail = node.next;
			node.next = null;
		}
		else
			node = new QueueNode();
		return node;
	}

	private void recycle(QueueNode node) {
		node.next = null;
		if (freeTail == null)
			free = node;
		else
			freeTail.next = node;
		freeTail = node;
	}

	private QueueNode enqueue() {
		QueueNode node = obtainNode();
		if (tail == null)
			head = node;
		else
			tail.next = node;
		tail = node;
		return node;
	}

	private void removeHead() {
		QueueNode node = head;
		head = node.next;
		if (tail == node)
			tail = node.next;
		recycle(node);
	}

	public synchronized Object acquireTurn() throws InterruptedException {
		QueueNode node = enqueue();
		try {
			while (node != head)
				wait();
			return node;
		}
		catch (InterruptedException ie) {
			// remove us from the queue etc, since we won't go any further.
			if (head != node) {
				// An interrupted waiter that is not at the head finds its predecessor and unlinks
				// itself, so the waiters behind it can still advance.
				QueueNode pNode = head;
				for (;;) {
					if (pNode == null)
						// we were not in the queue!
						throw ie;
					if (pNode.next == node)
						break;
					pNode = pNode.next;
				}
				pNode.next = node.next;
				if (tail == node)
					tail = pNode;
			}
			else { // we are head...
				head = node.next;
				if (tail == node)
					tail = node.next;
				notifyAll();
			}
			throw ie;
		}
	}

	public synchronized void releaseTurn(Object node) {
		// Only the current head may release; any other ticket throws without changing the queue.
		if (node != head) {
			throw new IllegalStateException();
		}
		removeHead();
		notifyAll();
	}
}
