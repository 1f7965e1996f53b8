/*
 * Wraps a grid header cell in a GridFilterEditor so it can sit as one entry in the selector's
 * lists. The entry resizes whenever the editor reports a change in its preferred height.
 */
package DallaRia;

import DataGrid.GridFilterEditor;
import DataGrid.GridTableHeaderCell;

import java.awt.Dimension;

public class FieldSelectorDialogListObject extends FieldSelectorDialogListObjectBase implements GridFilterEditor.onSizeChangedListener {

    GridFilterEditor form;

    /**
     * The editor is built inside the super call, so it is read back from the inherited component
     * field and then sized once.
     */
    public FieldSelectorDialogListObject(GridTableHeaderCell form, String title, String key) {
        super(new GridFilterEditor(form), title, key);
        this.form = (GridFilterEditor) component;
        this.form.listener = this;
        onSizeChanged();
    }

    /**
     * Unlike the other constructor, this one neither registers for size changes nor sets form.
     */
    public FieldSelectorDialogListObject(GridFilterEditor form, String title, String key, String description) {
        super(form, title, key);
    }

    /**
     * Width stays 15 and height is the editor's preferred height plus 30; e.g. a 50 px editor
     * gives 15x80.
     */
    public void onSizeChanged() {
        int h=30+form.getPrefHeight();
        Dimension d = new Dimension(15,h);
        setPSize(d);
    }

}
