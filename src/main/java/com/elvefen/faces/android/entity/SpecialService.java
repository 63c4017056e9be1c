/*
 * Plain holder for a special service's name, numbers, image and status; receipt starts at -1 while
 * status starts null.
 */
package com.elvefen.faces.android.entity;

public class SpecialService {
	public String name;
	public String number;
	public String freeppNumber;
	public Integer receipt = -1;
	public String image;
	public Integer status;

	@Override
	public String toString() {
		return "MmsSevice [name=" + name + ", number=" + number
				+ ", freeppNumber=" + freeppNumber + ", receipt=" + receipt
				+ ", image=" + image + ", status=" + status + "]";
	}
}
