// Stand-in for the platform's entry grid control: keeps the rows the user selected.
package kd.bos.form.control;

import java.util.Arrays;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    /** The user selects these rows of the grid. */
    public void selectRows(int... rows) {
        selectRows = rows.clone();
    }

    @Override
    public String toString() {
        return super.toString() + ": selected " + Arrays.toString(selectRows);
    }
}
