/*
 * A singly linked node holding only its next link.
 */
package com.xk72.throttle.strategy;

class QueueNode {
	public QueueNode next;
}
