/*
 * Holds a boolean and notifies observers when setValue changes it, and also on each new observer
 * registration.
 */
package jp.velvofen.bean;

import java.util.Observable;
import java.util.Observer;

public class ObservableBoolean  extends Observable {
	private boolean value;
	public ObservableBoolean() {
		this(false);
	}
	public ObservableBoolean(boolean value) {
		this.value = value; 
	}
	public void setValue(boolean value) {
		if (this.value != value) {
			this.value = value;
			setChanged();
			notifyObservers();
		}
	}

	public boolean getValue() {
		return this.value;
	}

	/**
	 * Calls every registered observer, not only the new one, so existing observers get a repeat
	 * call too.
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
