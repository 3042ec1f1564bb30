/*
 * List that also supplies an Android SectionIndexer for mapping its positions to sections.
 */
package de.calrovan.android.classifieds.model;

import android.widget.SectionIndexer;

import java.util.List;

public interface SectionedList<T> extends List<T> {

	SectionIndexer getSectionIndexer();
	
}
