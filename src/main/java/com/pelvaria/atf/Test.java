package com.pelvaria.atf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One test handed over the TestPlan binder: its name and the absolute path of its file. Both are
 * written and read in that order.
 */
public class Test implements Parcelable
{
  public String _name;
  public String _fileName;

  public Test()
  {
  }

  protected Test(Parcel in)
  {
    _name = in.readString();
    _fileName = in.readString();
  }

  public static final Creator<Test> CREATOR = new Creator<Test>()
  {
    @Override
    public Test createFromParcel(Parcel in)
    {
      return new Test(in);
    }

    @Override
    public Test[] newArray(int size)
    {
      return new Test[size];
    }
  };

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(_name);
    dest.writeString(_fileName);
  }

  @Override
  public int describeContents()
  {
    return 0;
  }
}
