/*
 * Platform stand-in: the rows of an entry (or multi-select) field of a DynamicObject.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType rowType;

	public DynamicObjectCollection(DynamicObjectType rowType) {
		this.rowType = rowType;
	}

	/** Appends an empty row of this entry's type and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(rowType);
		add(row);
		return row;
	}

	public int getRowCount() {
		return size();
	}
}
