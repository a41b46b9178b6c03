/*
 * Carries the receiver's signal state as nine int fields and passes it through an Android Parcel.
 * CREATOR rebuilds an object through the Parcel constructor.
 */
package com.tordalia.hardware;

import android.os.Parcel;
import android.os.Parcelable;

public class HdmiRxInfo implements Parcelable {

	public static final Creator<HdmiRxInfo> CREATOR = new Creator<HdmiRxInfo>() {
		@Override
		public HdmiRxInfo createFromParcel(Parcel in) {
			return new HdmiRxInfo(in);
		}

		@Override
		public HdmiRxInfo[] newArray(int size) {
			return new HdmiRxInfo[size];
		}
	};

	public int sourceType = -1;
	public int colorSpace = 0;
	public int bitDepth = 0;
	public int hdcpState = 0;
	public int audioChannel = -1;

	public int timingIndex = -1;
	public int offsetX = 0;
	public int signalInfo = 0;
	public int flags = 0;

	public HdmiRxInfo() {

	}

	/**
	 * Reads the ints in exactly the order writeToParcel writes them. Changing the order or fields
	 * in only one of the two methods shifts every later value.
	 */
	protected HdmiRxInfo(Parcel in) {
		this.sourceType = in.readInt();
		this.colorSpace = in.readInt();
		this.bitDepth = in.readInt();
		this.hdcpState = in.readInt();
		this.audioChannel = in.readInt();

		this.timingIndex = in.readInt();
		this.offsetX = in.readInt();
		this.signalInfo = in.readInt();
		this.flags = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(sourceType);
		dest.writeInt(colorSpace);
		dest.writeInt(bitDepth);
		dest.writeInt(hdcpState);
		dest.writeInt(audioChannel);

		dest.writeInt(timingIndex);
		dest.writeInt(offsetX);
		dest.writeInt(signalInfo);
		// The parameter named flags shadows the field, so this.flags is needed to write the stored
		// value.
		dest.writeInt(this.flags);
	}
}
