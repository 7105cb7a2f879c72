/*
 * Holds a category id and name as two Strings, both null until set; the setters store any value
 * unchecked.
 */
package com.pellarel.rain.bean;

/**
 * A live-stream category.
 */
public class AliveTypeBean {

	private String typeId;
	private String typeName;

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
}
