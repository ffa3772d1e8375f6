/*
 * Carries one subject's id and name together with its list of per-quarter grades, filled by Gson
 * from a "grades" array and handed between Android components as a Parcel. It extends no Realm
 * class, so it is not a stored model. The outer object writes id, name and then the list, and each
 * nested Grade writes its quarter name, quarter code and numeric grade.
 */
package com.drarovik.yiasintelex.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GradeDetails implements Parcelable
{
  public static final Creator<GradeDetails> CREATOR = new Creator<GradeDetails>() {
    public GradeDetails createFromParcel(Parcel parcel) {
      return new GradeDetails(parcel);
    }

    public GradeDetails[] newArray(int size) {
      return new GradeDetails[size];
    }
  };
  private int id;
  @SerializedName("grades")
  private ArrayList<Grade> gradeArrayList;
  @SerializedName("name")
  private String subjectName;

  protected GradeDetails(Parcel parcel) {
    this.id = parcel.readInt();
    this.subjectName = parcel.readString();
    // createTypedArrayList rebuilds each entry through Grade.CREATOR and returns null when a null
    // list was written, so gradeArrayList may be null afterwards.
    this.gradeArrayList = parcel.createTypedArrayList(Grade.CREATOR);
  }

  public int describeContents() {
    return 0;
  }

  public ArrayList<Grade> getGradeArrayList() {
    return this.gradeArrayList;
  }

  public int getId() {
    return this.id;
  }

  public String getSubjectName() {
    return this.subjectName;
  }

  public void setGradeArrayList(ArrayList<Grade> gradeArrayList) {
    this.gradeArrayList = gradeArrayList;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setSubjectName(String subjectName) {
    this.subjectName = subjectName;
  }

  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeInt(this.id);
    parcel.writeString(this.subjectName);
    // writeTypedList records a size (-1 for a null list) and then each Grade, which
    // createTypedArrayList in the constructor reads back.
    parcel.writeTypedList(this.gradeArrayList);
  }

  public static class Grade
          implements Parcelable
  {
    public static final Creator<Grade> CREATOR = new Creator<Grade>() {
      public GradeDetails.Grade createFromParcel(Parcel parcel) {
        return new GradeDetails.Grade(parcel);
      }

      public GradeDetails.Grade[] newArray(int size) {
        return new GradeDetails.Grade[size];
      }
    };
    private double grade;
    @SerializedName("quarter_code")
    private String quarterCode;
    @SerializedName("quarter_name")
    private String quarterName;

    /**
     * Reads back in the order writeToParcel uses: quarter name, quarter code, then the grade as a
     * double.
     */
    protected Grade(Parcel parcel) {
      this.quarterName = parcel.readString();
      this.quarterCode = parcel.readString();
      this.grade = parcel.readDouble();
    }

    public int describeContents() {
      return 0;
    }

    public double getGrade() {
      return this.grade;
    }

    public String getQuarterCode() {
      return this.quarterCode;
    }

    public String getQuarterName() {
      return this.quarterName;
    }

    public void setGrade(double grade) {
      this.grade = grade;
    }

    public void setQuarterCode(String quarterCode) {
      this.quarterCode = quarterCode;
    }

    public void setQuarterName(String quarterName) {
      this.quarterName = quarterName;
    }

    public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeString(this.quarterName);
      parcel.writeString(this.quarterCode);
      parcel.writeDouble(this.grade);
    }
  }
}
