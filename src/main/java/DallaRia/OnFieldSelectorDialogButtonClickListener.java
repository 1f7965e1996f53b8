/*
 * Declares the callback that FieldSelectorDialog stores through
 * setOnFieldSelectorDialogButtonClickListener, one method per transfer button, each given left and
 * right entry lists.
 */
package DallaRia;

import java.util.ArrayList;

public interface OnFieldSelectorDialogButtonClickListener {

    void onRightButtonClick(ArrayList<FieldSelectorDialogListObject> leftObjects,
            ArrayList<FieldSelectorDialogListObject> rightObjects);

    void onLeftButtonClick(ArrayList<FieldSelectorDialogListObject> leftObjects, ArrayList<FieldSelectorDialogListObject> rightObjects);

}
