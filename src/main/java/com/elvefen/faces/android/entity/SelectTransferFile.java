/*
 * Describes a file picked for transfer: its id, original path, type, thumbnail path and the name
 * of its parent folder. It implements Parcelable so it can be passed between Android components.
 * writeToParcel and the Parcel constructor must read and write the five fields in the same order,
 * or values land in the wrong fields.
 */
package com.elvefen.faces.android.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class SelectTransferFile implements Parcelable
{
	private Long	mId;
	private String	mOrigiPath;
	private String	mType;
	private String	mThumbPath;
	private String	parentFolder;

	public SelectTransferFile(Long id, String origiPath, String type)
	{
		mId = id;
		mOrigiPath = origiPath;
		mType = type;
		// The folder name comes from the path at construction. A path with no parent directory
		// makes getParentFile() return null, and this line then throws.
		File file = new File(origiPath);
		parentFolder = file.getParentFile().getName();
	}

	public Long getId()
	{
		return mId;
	}

	public void setId(Long id)
	{
		mId = id;
	}

	public String getOrigiPath()
	{
		return mOrigiPath;
	}

	public void setOrigiPath(String origiPath)
	{
		mOrigiPath = origiPath;
	}

	public String getType()
	{
		return mType;
	}

	public void setType(String type)
	{
		mType = type;
	}

	public String getThumbPath()
	{
		return mThumbPath;
	}

	public void setThumbPath(String thumbPath)
	{
		mThumbPath = thumbPath;
	}

	public String getParentFolder()
	{
		return parentFolder;
	}

	public void setParentFolder(String parentFolder)
	{
		this.parentFolder = parentFolder;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Unboxes the Long id, so a null id throws here. The order of the writes must match the
		// reads in the Parcel constructor.
		dest.writeLong(mId);
		dest.writeString(mOrigiPath);
		dest.writeString(mType);
		dest.writeString(mThumbPath);
		dest.writeString(parentFolder);
	}

	@Override
	public int describeContents()
	{
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them: id, path, type, thumbnail,
	 * folder.
	 */
	protected SelectTransferFile(Parcel in)
	{
		mId = in.readLong();
		mOrigiPath = in.readString();
		mType = in.readString();
		mThumbPath = in.readString();
		parentFolder = in.readString();
	}

	/**
	 * Parcelable requires a static CREATOR field to rebuild instances and arrays from a Parcel.
	 */
	public static final Creator<SelectTransferFile>	CREATOR	= new Creator<SelectTransferFile>()
															{
																@Override
																public SelectTransferFile createFromParcel(Parcel in)
																{
																	return new SelectTransferFile(in);
																}

																@Override
																public SelectTransferFile[] newArray(int size)
																{
																	return new SelectTransferFile[size];
																}
															};
}
