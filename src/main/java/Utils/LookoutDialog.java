package Utils;

import Def.Def_2;
import java.awt.Frame;

/**
 * Offers the look and feels of Def_2.USR_LOOKOUTS.
 */
public class LookoutDialog extends ChoiceDialog {

    public LookoutDialog(Frame parent, boolean modal, String current) {
        super(parent, modal, LngLoader.getText("Lookout", "Look and feel"), Def_2.USR_LOOKOUTS, Def_2.USR_LOOKOUTS, current);
    }
}
