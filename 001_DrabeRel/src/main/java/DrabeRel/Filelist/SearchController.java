package DrabeRel.Filelist;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.IntPredicate;
import java.util.regex.PatternSyntaxException;

import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

class SearchController
{
	private final JTextField jtfSearch;
	private final TableRowSorter<DefaultTableModel> sorter;
	private final TableRowSorter<DefaultTableModel> fillerSorter;

	/**
	 * Starts as the karaoke-mode sorter; the document listener filters whichever sorter is active
	 * at that moment.
	 */
	private TableRowSorter<DefaultTableModel> activeSorter;

	// Karaoke-mode scope: Search is narrowed to the playable subset by vetoing
	// rows whose model index fails this predicate. null = no veto.
	private volatile IntPredicate karaokeScope;

	String[] getWords()
	{
		String text = jtfSearch.getText();
		// Splitting on single spaces keeps empty words wherever there are double spaces; an empty
		// regex matches every row, so those words do not narrow the search.
		String[] words = text.split(" ");
		return words;
	}

	SearchController(JTextField txt, TableRowSorter<DefaultTableModel> karaokeMode, TableRowSorter<DefaultTableModel> filelistsMode)
	{
		this.jtfSearch = txt;
		this.sorter = karaokeMode;
		this.fillerSorter = filelistsMode;
		
		this.activeSorter = karaokeMode;
	}
	
	void setActiveSorter(TableRowSorter<DefaultTableModel> activeSorter) 
	{
		this.activeSorter = activeSorter;
    }

	/** Narrow Search to a playable-index predicate, or {@code null} for no
	 *  narrowing. Re-applies the current words so the view updates immediately.
	 *  The guard in newFilter() keeps the filler sorter from using the scope. */
	void setKaraokeScope(IntPredicate playableScope) {
		this.karaokeScope = playableScope;
		// This always re-filters the karaoke sorter, even when another sorter is active.
		newFilter(getWords(), sorter);
	}
	
	void newFilter(String[] words, TableRowSorter<DefaultTableModel> sorter)
	{
		List<RowFilter<Object, Object>> filters = new ArrayList<RowFilter<Object, Object>>(words.length);
		RowFilter<DefaultTableModel, Object> rf = null;
		
		try
		{
			boolean isFiller = sorter == fillerSorter;

			// The word filters are combined with AND, so a row must match every word in at least
			// one of the searched columns.
			for (int i = 0; i < words.length; i++)
			{
				// Create a case-insensitive RegEx rowfilter and add it to the arraylist
				// filler mode searches 2 columns, the others search 4
				if (isFiller)
					filters.add(RowFilter.regexFilter("(?i)" + words[i], 0, 1));
				else
					filters.add(RowFilter.regexFilter("(?i)" + words[i], 0, 1, 2, 3));
			}
		}
		catch (PatternSyntaxException exc)
		{
			// On an invalid pattern the previous filter is left as it is, so the view does not
			// change while a regex is half-typed.
			return;
		}

		// Playable-subset scope: veto any model row that isn't playable.
		// Entry.getIdentifier() is the model-row index. Guarded on the sorter
		// so the filler sorter never picks it up.
		IntPredicate scope = karaokeScope;
		if (sorter != fillerSorter && scope != null) {
			filters.add(new RowFilter<Object, Object>() {
				@Override
				public boolean include(Entry<? extends Object, ? extends Object> entry) {
					// The cast relies on the TableRowSorter entry identifier being the Integer
					// model-row index.
					return scope.test(((Integer) entry.getIdentifier()).intValue());
				}
			});
		}

		rf = RowFilter.andFilter(filters);
		sorter.setRowFilter(rf);
	}
	
	/**
	 * Listener for a search textfield.
	 */
	public DocumentListener createDocumentListener()
	{
		return new DocumentListener()
		{
			{
				Objects.requireNonNull(SearchController.this);
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				applyFilter();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				applyFilter();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				applyFilter();
			}

			private void applyFilter()
			{
				// Filter whichever table sorter is currently active
				TableRowSorter<DefaultTableModel> active = activeSorter;
				
				if (active != null)
					newFilter(getWords(), active);
			}
		};
	}
}
