package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** Stand-in for the rows selected in a list (what a list F7 returns on close). */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
