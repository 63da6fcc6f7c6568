package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable value holding three ints. They are written and read in the fixed order DeviceId,
 * Function, Duration, so both sides must keep that order.
 */
public class IRAction implements Parcelable {
	public int DeviceId = 0;
	public int Function = 0;
	public int Duration = 0;

	public IRAction(int DeviceId, int Function, int Duration) {
		this.DeviceId = DeviceId;
		this.Function = Function;
		this.Duration = Duration;
	}

	IRAction(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Any exception is printed and swallowed. Fields not yet read keep their earlier values, which
	 * are 0 for an instance built from a Parcel.
	 */
	public void readFromParcel(Parcel in) {
		try {
			this.DeviceId = in.readInt();
			this.Function = in.readInt();
			this.Duration = in.readInt();
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int arg1) {
		try {
			dest.writeInt(this.DeviceId);
			dest.writeInt(this.Function);
			dest.writeInt(this.Duration);
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Android uses this to rebuild an IRAction from a Parcel through the package-private
	 * constructor, and to allocate typed arrays.
	 */
	public static final Parcelable.Creator<IRAction> CREATOR = new Creator<IRAction>() {
		@Override
		public IRAction createFromParcel(Parcel source) {
			return new IRAction(source);
		}

		@Override
		public IRAction[] newArray(int size) {
			return new IRAction[size];
		}
	};
}
