package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stored device as clients see it. The parcel layout is id, name, device type, brand, model,
 * then the key ids as an int array (null when the device has none).
 */
public class Device implements Parcelable {
	public int Id = 0;
	public String Name = "";
	public String DeviceType = "";
	public String Brand = "";
	public String Model = "";
	public int[] Keys = null;

	public Device(int Id, String Name, String DeviceType, String Brand, String Model, int[] Keys) {
		this.Id = Id;
		this.Name = Name;
		this.DeviceType = DeviceType;
		this.Brand = Brand;
		this.Model = Model;
		this.Keys = Keys;
	}

	Device(Parcel in) {
		this.Id = in.readInt();
		this.Name = in.readString();
		this.DeviceType = in.readString();
		this.Brand = in.readString();
		this.Model = in.readString();
		this.Keys = in.createIntArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.Id);
		dest.writeString(this.Name);
		dest.writeString(this.DeviceType);
		dest.writeString(this.Brand);
		dest.writeString(this.Model);
		dest.writeIntArray(this.Keys);
	}

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
		@Override
		public Device createFromParcel(Parcel source) {
			return new Device(source);
		}

		@Override
		public Device[] newArray(int size) {
			return new Device[size];
		}
	};
}
