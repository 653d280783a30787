/*
 * Turns device identity data into what the UI shows: a drawable, a hardware code, a colour tag or
 * a display name. GetHardwareFromAdvName maps a BLE advertised-name prefix to a hardware code.
 * GetNodeImage uses that code, and for the two coloured models the colour tag from
 * GetHardwareColorFromAdvName, to pick an image. GetNodeName builds a label from the node number
 * and hardware code. Unmatched input gives 0, an empty string or a generic name.
 */
package com.allevio.x80interfaceandroid;

public class x80_devices {
    /**
     * Not read by any method in this class.
     */
    public static final int NETWORK_NODE_XMANAGER_WIN = 0x10000001;

    public static final int NETWORK_NODE_HW_X80_CAMERA = 0x80;
    public static final int NETWORK_NODE_HW_UWSX80_CAMERA = 0x84;
    public static final int NETWORK_NODE_HW_X82_CAMERA = 0x82;
    public static final int NETWORK_NODE_HW_X80_ECHO = 0x44;
    public static final int NETWORK_NODE_HW_X7D_CAMERA = 0x7D;
    public static final int NETWORK_NODE_HW_X80_RMFLASH = 0x52;
    public static final int NETWORK_NODE_HW_X7D_ACTIVATOR = 0x41;
    public static final int NETWORK_NODE_HW_X7D_FEEDER = 0x46;
    public static final int NETWORK_NODE_HW_X7D_MSENSOR = 0x4D;
    public static final int NETWORK_NODE_HW_X80_FLIRCAM = 0x50;

    /**
     * Node 0 always gets the base image, whatever its hardware. Unknown hardware returns 0,
     * meaning no drawable. advName is read only for the X82 and FLIRCAM codes, and there a null
     * name would throw from startsWith.
     */
    static int GetNodeImage(int node,int hardware,String advName){

        if (node==0)
            return R.drawable.xpcbase;

        if (hardware == NETWORK_NODE_HW_X80_CAMERA)
            return R.drawable.x80bt;
        else if (hardware == NETWORK_NODE_HW_UWSX80_CAMERA)
            return R.drawable.x80bt;
        else if (hardware == NETWORK_NODE_HW_X82_CAMERA){
            // The black drawable covers both "DL_BLK" and the empty tag returned for names with no
            // known colour prefix.
            String hw_color = GetHardwareColorFromAdvName(advName);
            if (hw_color == "DL_BRN")
                return R.drawable.x80dl_brown;
            else if (hw_color == "DL_GRN")
                return R.drawable.x80dl_green;
            else
                return R.drawable.x80dl_black;
        }else if (hardware == NETWORK_NODE_HW_X7D_CAMERA)
            return R.drawable.x7d;
        else if (hardware == NETWORK_NODE_HW_X7D_FEEDER)
            return R.drawable.feeder;
        else if (hardware == NETWORK_NODE_HW_X7D_ACTIVATOR)
            return R.drawable.x80echo;
        else if (hardware == NETWORK_NODE_HW_X7D_MSENSOR)
            return R.drawable.x80echo;
        else if (hardware == NETWORK_NODE_HW_X80_FLIRCAM){
            // Same pattern as the X82 branch: only "TC_BRN" and "TC_GRN" get their own images, and
            // everything else gets black.
            String hw_color = GetHardwareColorFromAdvName(advName);
            if (hw_color == "TC_BRN")
                return R.drawable.thermal_brown;
            else if (hw_color == "TC_GRN")
                return R.drawable.thermal_green;
            else
                return R.drawable.thermal_black;
        } else if (hardware == NETWORK_NODE_HW_X80_ECHO)

            return R.drawable.x80echo;
        else if (hardware == NETWORK_NODE_HW_X80_RMFLASH)
            return R.drawable.x80_remote_flash;

        return 0;
    }

    /**
     * Only the name prefix decides; for example "X8RF..." gives 0x52. The prefixes don't overlap,
     * so the check order doesn't change the result. Any other name gives 0, and a null name
     * throws.
     */
    static int GetHardwareFromAdvName(String adv_name){
        if (adv_name.startsWith("X8CM")){
            return NETWORK_NODE_HW_X80_CAMERA;
        }else if (adv_name.startsWith("U8CM")){
            return NETWORK_NODE_HW_UWSX80_CAMERA;
        }else if (adv_name.startsWith("X82")){
            return NETWORK_NODE_HW_X82_CAMERA;
        }else if (adv_name.startsWith("X8T")){
            return NETWORK_NODE_HW_X80_FLIRCAM;
        }else if (adv_name.startsWith("X8EA")){
            return NETWORK_NODE_HW_X80_ECHO;
        } else if (adv_name.startsWith("X8RF")) {
            return NETWORK_NODE_HW_X80_RMFLASH;
        }else
            return 0;
    }

    /**
     * Four-character prefixes name the variant. Any X82 or X8T name outside these six gives "", so
     * callers fall back to black.
     */
    static String GetHardwareColorFromAdvName(String adv_name){
        if (adv_name.startsWith("X82C")){
            return "DL_BLK";
        }else if (adv_name.startsWith("X822")){
            return "DL_GRN";
        }else if (adv_name.startsWith("X823")){
            return "DL_BRN";
        }else if (adv_name.startsWith("X8TC")){
            return "TC_BLK";
        }else if (adv_name.startsWith("X8T2")){
            return "TC_GRN";
        }else if (adv_name.startsWith("X8T3")){
            return "TC_BRN";
        }else
            return "";
    }


    /**
     * Nodes split into three ranges: 0 is "Base", 1 to 254 get a numbered label, and anything else
     * (negative or 255 and up) gets an unnumbered one. For example, node 3 with hardware 0x52
     * gives "Remote Flash 3", and node 255 gives "Remote Flash". MSENSOR hardware is labelled
     * "Echo".
     */
    static String GetNodeName(int node,int hardware){

        if (node == 0)
            return "Base";
        else if ((node > 0)&&(node < 0xFF)) {
            if (hardware == NETWORK_NODE_HW_X80_CAMERA)
                return String.format("Camera %d", node);
            else if (hardware == NETWORK_NODE_HW_UWSX80_CAMERA)
                return String.format("Camera %d", node);
            else if (hardware == NETWORK_NODE_HW_X82_CAMERA)
                return String.format("Camera %d", node);
            else if (hardware == NETWORK_NODE_HW_X7D_CAMERA)
                return String.format("Camera %d", node);
            else if (hardware == NETWORK_NODE_HW_X7D_FEEDER)
                return String.format("Feeder %d", node);
            else if (hardware == NETWORK_NODE_HW_X7D_ACTIVATOR)
                return String.format("Activator %d", node);
            else if (hardware == NETWORK_NODE_HW_X7D_MSENSOR)
                return String.format("Echo %d", node);
            else if (hardware == NETWORK_NODE_HW_X80_FLIRCAM)
                return String.format("Camera %d", node);
            else if (hardware == NETWORK_NODE_HW_X80_ECHO)
                return String.format("Echo %d", node);
            else if (hardware == NETWORK_NODE_HW_X80_RMFLASH)
                return String.format("Remote Flash %d", node);
            else
                return String.format("Node %d", node);
        }else{
            if (hardware == NETWORK_NODE_HW_X80_CAMERA)
                return String.format("Camera");
            else if (hardware == NETWORK_NODE_HW_UWSX80_CAMERA)
                return String.format("Camera");
            else if (hardware == NETWORK_NODE_HW_X82_CAMERA)
                return String.format("Camera");
            else if (hardware == NETWORK_NODE_HW_X7D_CAMERA)
                return String.format("Camera");
            else if (hardware == NETWORK_NODE_HW_X7D_FEEDER)
                return String.format("Feeder");
            else if (hardware == NETWORK_NODE_HW_X7D_ACTIVATOR)
                return String.format("Activator");
            else if (hardware == NETWORK_NODE_HW_X7D_MSENSOR)
                return String.format("Echo");
            else if (hardware == NETWORK_NODE_HW_X80_FLIRCAM)
                return String.format("Camera");
            else if (hardware == NETWORK_NODE_HW_X80_ECHO)
                return String.format("Echo");
            else if (hardware == NETWORK_NODE_HW_X80_RMFLASH)
                return String.format("Remote Flash");
            else
                return String.format("Unknown");
        }
    }
}
