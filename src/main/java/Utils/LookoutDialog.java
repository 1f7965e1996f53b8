package Utils;

import Def.Def;
import java.awt.Frame;

/**
 * Offers the look and feels of Def.USR_LOOKOUTS.
 */
public class LookoutDialog extends ChoiceDialog {

    public LookoutDialog(Frame parent, boolean modal, String current) {
        super(parent, modal, LngLoader.getText("Lookout", "Look and feel"), Def.USR_LOOKOUTS, Def.USR_LOOKOUTS, current);
    }
}
