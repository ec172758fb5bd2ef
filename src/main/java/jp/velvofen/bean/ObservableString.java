/*
 * Holds a String and notifies observers when setValue changes it, and again on each observer
 * registration.
 */
package jp.velvofen.bean;

import java.util.Observable;
import java.util.Observer;

public class ObservableString extends Observable {
	private String value;
	public ObservableString() {
		this("");
	}
	public ObservableString(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		// A null current value always counts as a change, so setting null over null still
		// notifies; a non-null value replaced by null also notifies.
		if (this.value == null || !this.value.equals(value)) {
			this.value = value;
			setChanged();
			notifyObservers();
		}
	}

	@Override
	public void addObserver(Observer o) {
		// 通知対象を登録
		super.addObserver(o);

		// 値の更新を通知
		setChanged();
		notifyObservers();
	}
}
