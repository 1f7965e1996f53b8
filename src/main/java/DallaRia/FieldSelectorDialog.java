/*
 * Builds a Swing panel with three lists of entries: a visible list, a hidden list and an optional
 * order list. Arrow buttons move the selected entries between the first two lists or reorder
 * entries within a list. Each list's entries live in a FieldSelectorDialogListObjectArray, and the
 * JPanel inside each scroll pane is only a view that refreshLists rebuilds from that array after a
 * change. Callers fill the lists through addObject and setOrderBy. They read the result back with
 * getCols, which marks each column's header cell hidden or not, and with getOrder, which returns
 * the ordering keys.
 */
package DallaRia;

import DataGrid.GridTableHeaderCell;

import Utils.LngLoader;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class FieldSelectorDialog extends JPanel {

    //Attributes
    private boolean useOrderPanel=true;

    //Variables
    private OnFieldSelectorDialogButtonClickListener listener;
    /**
     * Models for the left (visible), middle (hidden) and order lists; each array owns the click
     * listener it attaches to every entry added to it.
     */
    FieldSelectorDialogListObjectArray leftListArray, midleListArray, orderListArray;
    /**
     * Tells the move-up and move-down buttons which of the left and middle lists to act on; it
     * starts true, so before any entry is clicked they work on the left list.
     */
    private boolean isLeftListActive = true;

    @SuppressWarnings({"OverridableMethodCallInConstructor", "LeakingThisInConstructor"})
    public FieldSelectorDialog(boolean useOrderPanel) {
        this.useOrderPanel=useOrderPanel;
        // initComponents must run first: it creates the buttons and panels that the design check
        // below hides or detaches, and the panels that refreshLists later fills.
        initComponents();

        //Check design
        if(!useOrderPanel){
            moveUpOrderButton.setVisible(false);
            moveDownOrderButton.setVisible(false);
            // With the panel reference cleared, refreshLists skips the order list, but
            // orderListArray is still created, so setOrderBy and getOrder keep working on it; the
            // scroll pane stays in the layout with a dash as its title.
            orderFieldlist=null;
            ( (TitledBorder) orderFieldlistScroll.getBorder()).setTitle("-");
        }

        //Create listener for different kinds of lists
        leftListArray = new FieldSelectorDialogListObjectArray(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Runs when an entry of the left list is clicked, making the left list the target
                // of the move buttons.
                isLeftListActive = true;
                leftListArray.getSelectedObjects();
            }
        });
        midleListArray = new FieldSelectorDialogListObjectArray(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // An entry of the middle list was clicked, so the move buttons now act on the
                // middle list.
                isLeftListActive = false;
                leftListArray.getSelectedObjects();
            }
        });
        // Clicks in the order list leave isLeftListActive alone, so the visible/hidden move
        // buttons keep their last target.
        orderListArray = new FieldSelectorDialogListObjectArray(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                orderListArray.getSelectedObjects();
            }
        });

        //refresh lists
        refreshLists();
    }
    
    /**
     * Rebuilds the three view panels from their arrays. The button handlers and setOrderBy call it
     * after changing an array, but addObject does not, so callers must call it after adding
     * entries. The order list is skipped once orderFieldlist is null.
     */
    public void refreshLists() {
        if (leftListArray != null) {
            leftListArray.setupList(visibleFieldList, leftListArray.getSize() + midleListArray.getSize());
        }
        if (midleListArray != null) {
            midleListArray.setupList(hiddenFieldList, leftListArray.getSize() + midleListArray.getSize());
        }
        if (orderFieldlist != null) {
            orderListArray.setupList(orderFieldlist, orderListArray.getSize());
        }
    }

    /**
     * Appends to the middle (hidden) list when isMidlePanel is true, otherwise to the left list;
     * the entry takes that array's click listener but only appears after refreshLists.
     */
    public void addObject(FieldSelectorDialogListObject obj, boolean isMidlePanel) {
        (isMidlePanel ? midleListArray : leftListArray).addObject(obj);
    }

    /**
     * Sets the titled-border captions of the left and middle scroll panes and returns this so
     * calls can be chained.
     */
    public FieldSelectorDialog setTexts(String title, String leftListTitle, String midleListTitle,
            String rightButtonText, String leftButtonText) {
        ((TitledBorder) visibleFieldListScroll.getBorder()).setTitle(leftListTitle);
        ((TitledBorder) hiddenFieldListScroll.getBorder()).setTitle(midleListTitle);
        return this;
    }

    /**
     * Sets captions on the four arrow buttons beside the left list, next to their icons, and
     * returns this for chaining.
     */
    public FieldSelectorDialog setActionButtonTexts(String add, String addAll, String remove, String removeAll, String moveUp, String moveDown) {
        addVisibleButton.setText(add);
        removeVisibleButton.setText(remove);
        moveUpVisibleButton.setText(moveUp);
        moveDownVisibleButton.setText(moveDown);
        return this;
    }

    public FieldSelectorDialog setOnFieldSelectorDialogButtonClickListener(OnFieldSelectorDialogButtonClickListener listener) {
        this.listener = listener;
        return this;
    }

    private Container getContentPane() {
        return this;
    }

    /**
     * Builds the grid's column list: left-list entries first, marked not hidden, then middle-list
     * entries, marked hidden, each in on-screen order; e.g. left [A,B] and middle [C] give [A,B,C]
     * with only C hidden. The header cells are changed in place. A filter typed into an entry's
     * editor is copied only when non-empty, so an empty editor leaves the cell's filter as it was.
     * Every entry in these lists must be a FieldSelectorDialogListObject or the cast throws
     * ClassCastException.
     */
    public GridTableHeaderCell[] getCols() {
        GridTableHeaderCell[] cols = new GridTableHeaderCell[leftListArray.getSize() + midleListArray.getSize()];
        int i = 0;
        for (FieldSelectorDialogListObjectBase b : leftListArray.getAllObjects()) {
            FieldSelectorDialogListObject o = (FieldSelectorDialogListObject) b;
            o.form.headCell.hidden = false;
            if (o.form.getFilter().length() > 0) {
                o.form.headCell.filter = o.form.getFilter();
            }
            cols[i++] = o.form.headCell;
        }
        for (FieldSelectorDialogListObjectBase b : midleListArray.getAllObjects()) {
            FieldSelectorDialogListObject o = (FieldSelectorDialogListObject) b;
            o.form.headCell.hidden = true;
            if (o.form.getFilter().length() > 0) {
                o.form.headCell.filter = o.form.getFilter();
            }
            cols[i++] = o.form.headCell;
        }
        return cols;
    }

    /**
     * Pairs cols_by[i] as key with cols_by_title[i] as label and title, appending to any entries
     * already there; cols_by_title must be at least as long as cols_by or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setOrderBy(String[] cols_by, String[] cols_by_title) {
        for (int i = 0; i < cols_by.length; i++) {
            orderListArray.addObject(new FieldSelectorDialogListObjectBase(new JLabel(cols_by_title[i]), cols_by_title[i], cols_by[i]));
        }
        refreshLists();
    }

    /**
     * Returns the order list's keys from top to bottom, so the order buttons change this result;
     * an empty list gives an empty array.
     */
    public String[] getOrder() {
        String[] ret = new String[orderListArray.getSize()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = orderListArray.getObject(i).getKey();
        }
        return ret;
    }

    /**
     * recursively search all of the components and return the first one
     * with the given name.
     *
     * @param container container, or null to search this panel
     * @param componentName name
     * @return searched Component by Name in container
     */
    public Component findComponentByName(Container container, String componentName) {
        // A null container starts at this panel; the starting container itself is never compared,
        // only its descendants, depth first in child order.
        if (container == null) {
            container = this;
        }
        for (Component component : container.getComponents()) {
            // componentName must not be null since equals is called on it; components without a
            // name never match.
            if (componentName.equals(component.getName())) {
                return component;
            } else if (component instanceof Container) {
                Container newContainer = (Container) component;
                Component found = findComponentByName(newContainer, componentName);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Variables declaration - do not modify
    private JButton addVisibleButton;
    private JPanel hiddenFieldList;
    private JScrollPane hiddenFieldListScroll;
    public JButton moveDownOrderButton;
    private JButton moveDownVisibleButton;
    public JButton moveUpOrderButton;
    private JButton moveUpVisibleButton;
    /**
     * The order panel and its buttons are public; the constructor sets this field to null when
     * useOrderPanel is false.
     */
    public JPanel orderFieldlist;
    public JScrollPane orderFieldlistScroll;
    private JButton removeVisibleButton;
    private JPanel visibleFieldList;
    private JScrollPane visibleFieldListScroll;
    // End of variables declaration

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        visibleFieldListScroll = new JScrollPane();
        visibleFieldList = new JPanel();
        hiddenFieldListScroll = new JScrollPane();
        hiddenFieldList = new JPanel();
        orderFieldlistScroll = new JScrollPane();
        orderFieldlist = new JPanel();
        addVisibleButton = new JButton();
        removeVisibleButton = new JButton();
        moveUpVisibleButton = new JButton();
        moveDownVisibleButton = new JButton();
        moveUpOrderButton = new JButton();
        moveDownOrderButton = new JButton();

        // Preferred size of the whole panel; the GroupLayout below shares it out, and each list
        // can grow without limit.
        setPreferredSize(new Dimension(500, 200));
        // List titles come from LngLoader with the given fallback text; setTexts can later replace
        // the left and middle ones.
        visibleFieldListScroll.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), LngLoader.getText("fieldSelectorDialogVisibleList","Visible")));
        visibleFieldListScroll.setMinimumSize(new Dimension(22, 32));
        visibleFieldListScroll.setViewportView(visibleFieldList);
        hiddenFieldListScroll.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), LngLoader.getText("fieldSelectorDialogHiddenList","Hidden")));
        hiddenFieldListScroll.setMinimumSize(new Dimension(22, 32));
        hiddenFieldListScroll.setViewportView(hiddenFieldList);

        orderFieldlistScroll.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), LngLoader.getText("fieldSelectorDialogOrderList","Order")));
        orderFieldlistScroll.setViewportView(orderFieldlist);

        // Icons load from the classpath under /res; if a file is missing, getResource returns null
        // and the ImageIcon constructor fails.
        addVisibleButton.setIcon(new ImageIcon(getClass().getResource("/res/ArrowSR.png"))); // NOI18N
        addVisibleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addVisibleButtonActionPerformed(evt);
            }
        });

        removeVisibleButton.setIcon(new ImageIcon(getClass().getResource("/res/ArrowSL.png"))); // NOI18N
        removeVisibleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeVisibleButtonActionPerformed(evt);
            }
        });

        moveUpVisibleButton.setIcon(new ImageIcon(getClass().getResource("/res/ArrowSU.png"))); // NOI18N
        moveUpVisibleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveUpVisibleButtonActionPerformed(evt);
            }
        });

        moveDownVisibleButton.setIcon(new ImageIcon(getClass().getResource("/res/ArrowSD.png"))); // NOI18N
        moveDownVisibleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveDownVisibleButtonActionPerformed(evt);
            }
        });

        moveUpOrderButton.setIcon(new ImageIcon(getClass().getResource("/res/ArrowSU.png"))); // NOI18N
        moveUpOrderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveUpOrderButtonActionPerformed(evt);
            }
        });

        moveDownOrderButton.setIcon(new ImageIcon(getClass().getResource("/res/ArrowSD.png"))); // NOI18N
        moveDownOrderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveDownOrderButtonActionPerformed(evt);
            }
        });

        // Left to right: an 11 px margin, the visible list, a column of four buttons, the hidden
        // list, the order list and the two order buttons. Each button column is a non-resizable
        // group, so the stretchable buttons take the width of the one button fixed at 40 px.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(11, 11, 11)
                .addComponent(visibleFieldListScroll, GroupLayout.DEFAULT_SIZE, 121, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(moveUpVisibleButton, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(removeVisibleButton, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addComponent(addVisibleButton, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(moveDownVisibleButton, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(hiddenFieldListScroll, GroupLayout.DEFAULT_SIZE, 122, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(orderFieldlistScroll, GroupLayout.DEFAULT_SIZE, 132, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(moveUpOrderButton, GroupLayout.PREFERRED_SIZE, 40, GroupLayout.PREFERRED_SIZE)
                    .addComponent(moveDownOrderButton, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the lists fill the height below a 26 px top gap, the four transfer buttons
        // start 12 px lower (38 px from the top) and the order buttons start at 41 px.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(41, 41, 41)
                        .addComponent(moveUpOrderButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(moveDownOrderButton)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGap(26, 26, 26)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addGap(12, 12, 12)
                                .addComponent(addVisibleButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(removeVisibleButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(moveUpVisibleButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(moveDownVisibleButton)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(hiddenFieldListScroll, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(visibleFieldListScroll, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(orderFieldlistScroll, GroupLayout.Alignment.TRAILING))))
                .addContainerGap())
        );
    }// </editor-fold>                        

    /**
     * Appends the middle list's selected entries to the end of the left list in their relative
     * order; each one moves from the middle array's click listener to the left one's.
     */
    private void removeVisibleButtonActionPerformed(ActionEvent evt) {
        leftListArray.addAllObjects(midleListArray.removeSelectedObjects());
        refreshLists();
    }

    /**
     * Mirror of the handler above: the selected left-list entries are appended to the middle list.
     */
    private void addVisibleButtonActionPerformed(ActionEvent evt) {
        midleListArray.addAllObjects(leftListArray.removeSelectedObjects());
        refreshLists();
    }

    /**
     * Works on whichever list was clicked last, per isLeftListActive. refreshLists is needed to
     * show the new order.
     */
    private void moveUpVisibleButtonActionPerformed(ActionEvent evt) {
        if (isLeftListActive) {
            leftListArray.moveBy(leftListArray.getSelectedObjects(), -1);
        } else {
            midleListArray.moveBy(midleListArray.getSelectedObjects(), -1);
        }
        refreshLists();
    }

    /**
     * Same as moving up with a step of +1, for which moveBy walks the selection bottom-up.
     */
    private void moveDownVisibleButtonActionPerformed(ActionEvent evt) {
        if (isLeftListActive) {
            leftListArray.moveBy(leftListArray.getSelectedObjects(), 1);
        } else {
            midleListArray.moveBy(midleListArray.getSelectedObjects(), 1);
        }
        refreshLists();
    }

    /**
     * Needs no active-list check since there is only one order list.
     */
    private void moveUpOrderButtonActionPerformed(ActionEvent evt) {
        orderListArray.moveBy(orderListArray.getSelectedObjects(), -1);
        refreshLists();
    }

    private void moveDownOrderButtonActionPerformed(ActionEvent evt) {
        orderListArray.moveBy(orderListArray.getSelectedObjects(), 1);
        refreshLists();
    }

}
