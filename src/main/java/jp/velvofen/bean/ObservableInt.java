/*
 * Holds an int and notifies observers when setValue changes it, and again on each observer
 * registration.
 */
package jp.velvofen.bean;

import java.util.Observable;
import java.util.Observer;

public class ObservableInt extends Observable {
	private int value;

	public ObservableInt() {
		this(0);
	}

	public ObservableInt(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		if (this.value != value) {
			this.value = value;
			setChanged();
			notifyObservers();
		}
	}

	/**
	 * notifyObservers reaches all registered observers, not just the one just added.
	 */
	@Override
	public void addObserver(Observer o) {
		// 通知対象を登録
		super.addObserver(o);

		// 値の更新を通知
		setChanged();
		notifyObservers();
	}
}
