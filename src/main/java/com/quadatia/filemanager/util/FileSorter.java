/*
 * Sorts FileEntry arrays in place by name, by type with folders grouped, or by last-modified time,
 * using the comparator that setSortMode picks. All three comparators read the shared reversed flag
 * each time they compare, so a change applies to the next sort without picking the mode again.
 * With reversed true, the default, each comparator gives ascending order; with false each gives
 * descending order.
 */
package com.quadatia.filemanager.util;

import com.quadatia.filemanager.files.FileEntry;

import java.util.Arrays;
import java.util.Comparator;

public class FileSorter {
	
	private boolean reversed = true;
	private int sortMode;
	
	
	/**
	 * Modes 0, 1 and 2 pick name, type and date. Any other value is still stored in sortMode but
	 * keeps the current comparator.
	 */
	public void setSortMode(int mode) {
		sortMode = mode;
		switch (mode) {
		case 0:
			comparator = nameComparator;
			break;
		case 1:
			comparator = typeComparator;
			break;
		case 2:
			comparator = dateComparator;
			break;
		}
	}
	
	
	public void setReversed(boolean isReversed) {
		reversed = isReversed;
	}
	
	
	public void sort(FileEntry files[]) {
		Arrays.sort(files, comparator);
	}
	
	
	public boolean isReversed() {
		return reversed;
	}
	
	
	public int getSortMode() {
		return sortMode;
	}
	
	
	private final Comparator<FileEntry> nameComparator = new Comparator<FileEntry>() {
		public int compareByName(FileEntry a, FileEntry b) {
			// The comparison is b against a, so the swap gives A to Z: compare("apple", "Banana")
			// becomes "apple" vs "banana" lowercased, which is negative, so "apple" comes first.
			if (reversed) {
				FileEntry t;
				t = a;
				a = b;
				b = t;
			}

			return b.getName().toLowerCase()
					.compareTo(a.getName().toLowerCase());
		}

		@Override
		public int compare(FileEntry lhs, FileEntry rhs) {
			return compareByName(lhs, rhs);
		}
	};
	
	
	private final Comparator<FileEntry> dateComparator = new Comparator<FileEntry>() {
		public int compareByDate(FileEntry a, FileEntry b) {
			if (reversed) {
				FileEntry t;
				t = a;
				a = b;
				b = t;
			}
			
			Long aModified = Long.valueOf(a.lastModified());
			Long bModified = Long.valueOf(b.lastModified());

			return bModified
					.compareTo(aModified);
		}

		@Override
		public int compare(FileEntry lhs, FileEntry rhs) {
			return compareByDate(lhs, rhs);
		}
	};
	
	
	private final Comparator<FileEntry> typeComparator = new Comparator<FileEntry>() {
		public int compareByType(FileEntry a, FileEntry b) {
			int ans = -1;

			// After the swap, a folder passed first against a file gives -1, so folders sort ahead
			// of files.
			if (reversed) {
				FileEntry t;
				t = a;
				a = b;
				b = t;
			}

			if (b.isDirectory() && !a.isDirectory()) {
				return ans;
			} else if (!b.isDirectory() && a.isDirectory()) {
				ans = 1;
				return ans;
			}

			/*
			 * entries whose extension cannot be read count as equal
			 */
			try {
				String aExt = a.getExtension();
				String bExt = b.getExtension();

				ans = bExt.toLowerCase().compareTo(aExt.toLowerCase());
			} catch (IndexOutOfBoundsException e) {
				return 0;
			}

			// Dot-prefixed names move to one side only when the extensions differ; entries with
			// the same extension fall back to name order, ignoring case.
			if (ans == 0) {
				ans = b.getName().toLowerCase()
						.compareTo(a.getName().toLowerCase());
			} else if (b.getName().startsWith(".") && !a.getName().startsWith("."))  {
				ans = -1;
				return ans;
			} else if (!b.getName().startsWith(".") && a.getName().startsWith(".")) {
				ans = 1;
				return ans;
			}
			
			return ans;
		}

		@Override
		public int compare(FileEntry lhs, FileEntry rhs) {
			return compareByType(lhs, rhs);
		}
	};
	
	
	/**
	 * Declared after typeComparator because field initializers run in source order; placed
	 * earlier, it would copy a null reference.
	 */
	Comparator<FileEntry> comparator = typeComparator;

}
