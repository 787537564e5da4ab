/*
 * Wraps an ArrayList as a List and notifies java.util.Observable observers after changes made
 * through its own mutating methods. Each mutator delegates to the inner list, marks the object
 * changed and calls notifyObservers with no argument. Because Observable only notifies while the
 * changed flag is set, the boolean-returning mutators notify only when the inner call reports a
 * change. Reads, equality and hashing go straight to the inner list.
 */
package com.lanmetra.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;

public class ObservableList<E> extends Observable implements List<E> {
	/**
	 * Holds all elements; changes made through iterators, list iterators or subList views go to
	 * this list without notifying observers.
	 */
	List<E> items = new ArrayList<E>();
	
	@Override
	public void add(int location, E object) {
		// Index-based add, clear, remove(int) and set always mark a change, so clearing an already
		// empty list or setting an element to itself still notifies.
		items.add(location, object);
		
		setChanged();
		// Observers run synchronously on the calling thread before this method returns.
		notifyObservers();
	}

	@Override
	public boolean add(E object) {
		boolean result = items.add(object);
		
		if( result ) {
			setChanged();
		}
		
		// notifyObservers is called regardless but does nothing unless setChanged ran;
		// ArrayList.add always returns true, so this path always notifies.
		notifyObservers();
		
		return result;
	}

	@Override
	public boolean addAll(int location, Collection<? extends E> collection) {
		boolean result = items.addAll(location, collection);
		
		if( result ) {
			setChanged();
		}
		
		notifyObservers();
		
		return result;
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		boolean result = items.addAll(collection);
		
		if( result ) {
			setChanged();
		}
		
		notifyObservers();
		
		return result;
	}

	@Override
	public void clear() {
		items.clear();
		
		setChanged();
		notifyObservers();
	}

	@Override
	public boolean contains(Object object) {
		return items.contains(object);
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		return items.containsAll(collection);
	}

	@Override
	public boolean equals(Object object) {
		// Compares the inner list with the argument, so an ObservableList equals any List holding
		// the same elements in the same order, matching the hashCode below.
		return items.equals(object);
	}

	@Override
	public E get(int location) {
		return items.get(location);
	}

	@Override
	public int hashCode() {
		return items.hashCode();
	}

	@Override
	public int indexOf(Object object) {
		return items.indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return items.isEmpty();
	}

	@Override
	public Iterator<E> iterator() {
		return items.iterator();
	}

	@Override
	public int lastIndexOf(Object object) {
		return items.lastIndexOf(object);
	}

	@Override
	public ListIterator<E> listIterator() {
		return items.listIterator();
	}

	@Override
	public ListIterator<E> listIterator(int location) {
		return items.listIterator(location);
	}

	@Override
	public E remove(int location) {
		E result = items.remove(location);
		
		setChanged();
		notifyObservers();
		
		return result;
	}

	@Override
	public boolean remove(Object object) {
		boolean result = items.remove(object);
		
		if( result ) {
			setChanged();
		}
		
		notifyObservers();
		
		return result;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean result = items.removeAll(collection);
		
		if( result ) {
			setChanged();
		}
		
		notifyObservers();
		
		return result;
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		boolean result = items.retainAll(collection);
		
		if( result ) {
			setChanged();
		}
		
		notifyObservers();
		
		return result;
	}

	@Override
	public E set(int location, E object) {
		E result = items.set(location, object);
		
		setChanged();
		notifyObservers();
		
		return result;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public List<E> subList(int start, int end) {
		return items.subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return items.toArray();
	}

	@Override
	public <T> T[] toArray(T[] array) {
		return items.toArray(array);
	}
	
	@Override
	public String toString() {
		return items.toString();
	}
}
