/*
 * A Stack whose listed methods all lock the instance, so the contains-then-push in pushIfNotThere
 * runs with no other synchronized call on this stack between them.
 */
package com.library.zts;

import java.util.Stack;

public class ZTSSyncStack<E> extends Stack<E> {
	private static final long serialVersionUID = -1552026468180217452L;

	@Override
	synchronized public boolean empty() {
		return super.empty();
	}
	
	@Override
	synchronized public E peek() {
		return super.peek();
	}
	
	@Override
	synchronized public E pop() {
		return super.pop();
	}
	
	@Override
	synchronized public E push(E arg0) {
		return super.push(arg0);
	}
	
	@Override
	synchronized public int search(Object arg0) {
		return super.search(arg0);
	}
	
	@Override
	synchronized public boolean contains(Object object) {
		return super.contains(object);
	}
	/**
	 * Skips any element that contains already finds through equals.
	 */
	synchronized public void pushIfNotThere(E arg0) {
		if (!contains(arg0))
			push(arg0);
	}
}
