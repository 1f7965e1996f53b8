/*
 * Keeps the ordered entries behind one of the selector's panels, together with their selection
 * flags and the single click listener attached to each entry. Entries are added, removed, moved or
 * selected here, and setupList copies the current order into a JPanel as a vertical stack. The
 * refreshingList flag, set by setupList and getListModel, makes the next setSelected call do
 * nothing.
 */
package DallaRia;

import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JPanel;

public class FieldSelectorDialogListObjectArray {

    /**
     * Set by setupList and getListModel, cleared by the next setSelected call, which is then
     * skipped.
     */
    private boolean refreshingList = false;
    ActionListener listener;
    private ArrayList<FieldSelectorDialogListObjectBase> objects = new ArrayList<>();

    public FieldSelectorDialogListObjectArray(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Attaching the array's listener lets a click on this entry notify whoever created the array.
     */
    public void addObject(FieldSelectorDialogListObjectBase object) {
        //Create listener for object
        object.addActionListener(listener);
        //Add to list
        objects.add(object);
    }

    /**
     * Detaching the listener stops the entry from reporting clicks to this array once it moves to
     * another list.
     */
    public void removeObject(FieldSelectorDialogListObjectBase object) {
        //Remove listener from object
        object.removeActionListener(listener);
        //Remove from list
        objects.remove(object);
    }

    public FieldSelectorDialogListObjectBase getObject(int position) {
        return objects.get(position);
    }

    public int getSize() {
        return objects.size();
    }

    /**
     * Clamps each target index to 0..size-1. Positive moves run bottom-up so a lower selected
     * entry moves before the one above it. For example, [A,B,C,D] moving B and C down by 1 gives
     * [A,B,D,C] and then [A,D,B,C]. An entry not yet in the list would be inserted. No entry passes
     * one moved before it, so selected entries at an edge stay put in their order.
     */
    public void moveBy(ArrayList<FieldSelectorDialogListObjectBase> mObjects, int move) {
        if (move < 0) {
            // Moving up walks the selection top-down, and minIndex keeps each entry below the one
            // placed before it. Example: [A,B,C] moving A and B up by 1: A targets -1, clamps to
            // 0, minIndex becomes 1; B targets 0, clamps to 1, so the list stays [A,B,C].
            int minIndex = 0;
            for (FieldSelectorDialogListObjectBase object : mObjects) {
                int index = objects.indexOf(object) + move;
                if (index < minIndex) {
                    index = minIndex;
                }
                int maxIndex = objects.size() - 1;
                if (index > maxIndex) {
                    index = maxIndex;
                }

                // The target is computed before removal. Moving up, removal does not shift the
                // slots above; moving down, inserting after removal lands past the old neighbour,
                // e.g. [A,B,C] moving A down gives index 1, then [B,C], then [B,A,C].
                objects.remove(object);
                objects.add(index, object);
                minIndex = index + 1;
            }
        } else {
            int lastIndex = objects.size() - 1;
            // Relies on mObjects being in list order, as getSelectedObjects returns it, so the
            // lowest entry goes first and lastIndex keeps each later one above it.
            for (int i = mObjects.size() - 1; i >= 0; i--) {
                FieldSelectorDialogListObjectBase object = mObjects.get(i);
                int index = objects.indexOf(object) + move;
                if (index < 0) {
                    index = 0;
                }
                int maxIndex = lastIndex;
                if (index > maxIndex) {
                    index = maxIndex;
                }

                objects.remove(object);
                objects.add(index, object);
                lastIndex = index - 1;
            }
        }
    }

    /**
     * Clears every flag, then selects the given positions, ignoring any outside 0..size-1. Right
     * after setupList or getListModel, one call is swallowed and only resets the flag.
     */
    public void setSelected(int[] positions) {
        if (refreshingList) {
            refreshingList = false;
        } else {
            //Clear all selects
            for (FieldSelectorDialogListObjectBase o : objects) {
                o.setSelected(false);
            }
            //Set selected if in array
            for (int i : positions) {
                if (i >= 0 && i < objects.size()) {
                    objects.get(i).setSelected(true);
                }
            }
        }
    }

    /**
     * Returns the indexes of selected entries in ascending order, skipping null entries.
     */
    public int[] getSelection() {
        ArrayList<Integer> positions = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            FieldSelectorDialogListObjectBase o = objects.get(i);
            if (o != null) {
                if (o.isSelected()) {
                    positions.add(i);
                }
            }
        }
        //return results
        int[] selection = new int[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            selection[i] = positions.get(i);
        }
        return selection;
    }

    public void addAllObjects(ArrayList<FieldSelectorDialogListObjectBase> objects) {
        for (FieldSelectorDialogListObjectBase o : objects) {
            addObject(o);
        }
    }

    /**
     * Returns the live list, not a copy, so the caller's changes alter this array.
     */
    public ArrayList<FieldSelectorDialogListObjectBase> getAllObjects() {
        return objects;
    }

    public void clearObjects() {
        objects.clear();
    }

    /**
     * This local list shadows the field: it holds the selected entries in list order, which are
     * detached, removed and returned for the caller to add elsewhere.
     */
    public ArrayList<FieldSelectorDialogListObjectBase> removeSelectedObjects() {
        ArrayList<FieldSelectorDialogListObjectBase> objects = getSelectedObjects();
        for (FieldSelectorDialogListObjectBase o : objects) {
            if (o != null) {
                removeObject(o);
            }
        }
        return objects;
    }

    public ArrayList<FieldSelectorDialogListObjectBase> getSelectedObjects() {
        ArrayList<FieldSelectorDialogListObjectBase> mObjects = new ArrayList<>();
        for (FieldSelectorDialogListObjectBase o : objects) {
            if (o.isSelected()) {
                mObjects.add(o);
            }
        }
        return mObjects;
    }

    /**
     * Resets a vertical BoxLayout and re-adds every entry in order. If the entries need less
     * height than the panel has, a 1 px wide filler takes the rest; e.g. 120 px of entries in a
     * 200 px panel gets an 80 px filler. A panel not yet laid out has height 0 and gets no filler.
     */
    public void setupList(JPanel list, int elementnum) {
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.removeAll();
        refreshingList = true;
        for (FieldSelectorDialogListObjectBase o : objects) {
            list.add(o);
        }
        //Add Bottom panel to pad out any blank space
        JPanel gap = new JPanel();
        Dimension dim = list.getPreferredSize();
        if (dim.height < list.getHeight()) {
            dim.height = list.getHeight() - dim.height;
            dim.width = 1;
            gap.setPreferredSize(dim);
            list.add(gap);
        }
        list.invalidate();
        list.revalidate();
        list.repaint();
    }

    /**
     * Lists the entries' titles in order and, like setupList, sets refreshingList.
     */
    public AbstractListModel getListModel() {
        refreshingList = true;
        DefaultListModel model = new DefaultListModel();
        for (FieldSelectorDialogListObjectBase o : objects) {
            model.addElement(o.getTitle());
        }
        return model;
    }

}
