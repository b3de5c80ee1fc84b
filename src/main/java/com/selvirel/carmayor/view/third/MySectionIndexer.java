/*
 * Maps sections to list positions and back, for a list whose rows come in section order, using
 * each section's row count. The constructor turns the counts into start positions once, and both
 * look-ups only read those arrays.
 */
package com.selvirel.carmayor.view.third;

import android.widget.SectionIndexer;

/**
 * Section indexer over a list grouped in section order, built from the number of rows in each
 * section. Both look-ups answer -1 when out of range, and an empty section has no position (-1).
 */
public class MySectionIndexer implements SectionIndexer {

	private final String[] mSections;
	/** Row position where each section starts. */
	private final int[] mPositions;
	private final int[] mCounts;
	private final int mCount;

	public MySectionIndexer(String[] sections, int[] counts) {
		mSections = sections;
		mCounts = counts;
		mPositions = new int[counts.length];
		// Running total: counts {2, 0, 3} give starts {0, 2, 2} and a total of 5 rows.
		int position = 0;
		for (int i = 0; i < counts.length; i++) {
			mPositions[i] = position;
			position += counts[i];
		}
		mCount = position;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mPositions.length || mCounts[section] == 0) {
			return -1;
		}
		return mPositions[section];
	}

	/** The last section starting at or before the position, which is never an empty one. */
	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= mCount) {
			return -1;
		}
		int section = 0;
		// Moving past every section that starts at or before the position also passes empty
		// sections: with starts {0, 2, 2}, position 2 ends on section 2, not on the empty section
		// 1.
		while (section + 1 < mPositions.length && mPositions[section + 1] <= position) {
			section++;
		}
		return section;
	}
}
