package unnamed;

import multime.MultiME;

public final class ChatCommand {
    public char commandType;
    public int anchorY;
    public int primaryValue;
    public int secondaryValue;
    public int optionA = -1;
    public int optionB = -1;
    public int optionC;
    public String text;
    public String subText;
    public String altText;
    public int anchorX;
    public int posY;
    public int bonusValue;
    public int count;
    public String dataString;

    static {
        MultiME.classLoaded("ba");
    }
    
    public final void parse(String chatStr, int baseY) {
        commandType = chatStr.charAt(6); // Get the command type char
        TextTokenizer.init(chatStr, 8, ",");

        posY = baseY + Integer.parseInt(TextTokenizer.nextToken()) + 10;

        if (commandType == '0') {
            primaryValue = Integer.parseInt(TextTokenizer.nextToken());
            subText = TextTokenizer.nextToken();
            altText = TextTokenizer.nextToken();
            text = TextTokenizer.nextToken();
            
            String opt1 = TextTokenizer.nextToken();
            String opt2 = TextTokenizer.nextToken();
            String opt3 = TextTokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
        }
        else if (commandType == '1') {
            primaryValue = Integer.parseInt(TextTokenizer.nextToken());
            secondaryValue = Integer.parseInt(TextTokenizer.nextToken());
            text = TextTokenizer.nextToken();
        }
        else if (commandType == '2') {
            primaryValue = Integer.parseInt(TextTokenizer.nextToken());
            
            String opt1 = TextTokenizer.nextToken();
            String opt2 = TextTokenizer.nextToken();
            String opt3 = TextTokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
            
            subText = TextTokenizer.nextToken();
            altText = TextTokenizer.nextToken();
            text = TextTokenizer.nextToken();
        }
        else if (commandType == '3') {
            primaryValue = Integer.parseInt(TextTokenizer.nextToken());
            secondaryValue = Integer.parseInt(TextTokenizer.nextToken());
            
            String opt1 = TextTokenizer.nextToken();
            String opt2 = TextTokenizer.nextToken();
            String opt3 = TextTokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
            
            text = TextTokenizer.nextToken();
        }
        else if (commandType == '4') {
            primaryValue = Integer.parseInt(TextTokenizer.nextToken());
        }
        else if (commandType == '5') {
            primaryValue = Integer.parseInt(TextTokenizer.nextToken());
        }
        else if (commandType == '6') {
            primaryValue = Integer.parseInt(TextTokenizer.nextToken());
        }
        else if (commandType == '7') {
            text = TextTokenizer.nextToken();
            count = Integer.parseInt(TextTokenizer.nextToken());
        }
        else if (commandType == '8' || commandType == 'e' || commandType == 'h') {
            text = chatStr.substring(chatStr.indexOf(",") + 1);
        }
        else if (commandType == 'a') {
            String opt1 = TextTokenizer.nextToken();
            String opt2 = TextTokenizer.nextToken();
            String opt3 = TextTokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
            
            primaryValue = Integer.parseInt(TextTokenizer.nextToken());
            bonusValue = Integer.parseInt(TextTokenizer.nextToken());
        }
        else if (commandType == 'b') {
            String opt1 = TextTokenizer.nextToken();
            String opt2 = TextTokenizer.nextToken();
            String opt3 = TextTokenizer.nextToken();
            
            if (opt1 != null && opt1.length() > 0) optionA = Integer.parseInt(opt1);
            if (opt2 != null && opt2.length() > 0) optionB = Integer.parseInt(opt2);
            if (opt3 != null && opt3.length() > 0) optionC = Integer.parseInt(opt3);
            
            anchorX = parseAnchorX(TextTokenizer.nextToken());
            anchorY = parseAnchorY(TextTokenizer.nextToken());
        }
        else if (commandType != 'c') {
            if (commandType == 's') {
                text = TextTokenizer.nextToken();
                anchorX = parseAnchorX(TextTokenizer.nextToken());
                anchorY = parseAnchorY(TextTokenizer.nextToken());
            }
            else if (commandType == 'z') {
                primaryValue = Integer.parseInt(TextTokenizer.nextToken());
                text = TextTokenizer.nextToken();
                if (text != null && "".equals(text)) {
                }
            }
            else if (commandType == 'x') {
                primaryValue = Integer.parseInt(TextTokenizer.nextToken());
                anchorX = parseAnchorX(TextTokenizer.nextToken());
                anchorY = parseAnchorY(TextTokenizer.nextToken());
                count = Integer.parseInt(TextTokenizer.nextToken());
                dataString = TextTokenizer.nextToken();
            }
            else if (commandType == 'r') {
                String valStr = TextTokenizer.nextToken();
                if (valStr != null && !"".equals(valStr)) {
                    primaryValue = Integer.parseInt(valStr);
                } else {
                    primaryValue = -1;
                }
                count = Integer.parseInt(TextTokenizer.nextToken());
            }
            else if (commandType == 'y') {
                primaryValue = Integer.parseInt(TextTokenizer.nextToken());
                String valStr = TextTokenizer.nextToken();
                String lastToken = TextTokenizer.nextToken();
                if (lastToken.equals("m")) {
                    altText = valStr;
                } else {
                    subText = valStr;
                }
            }
            else if (commandType == 'q') {
                anchorX = Integer.parseInt(TextTokenizer.nextToken());
            }
        }

        // Empty strings become null
        if ("".equals(subText)) subText = null;
        if ("".equals(altText)) altText = null;
    }

    private static int parseAnchorX(String val) {
        return (val == null || "".equals(val)) ? 33 : Integer.parseInt(val);
    }

    private static int parseAnchorY(String val) {
        return (val == null || "".equals(val)) ? 39 : Integer.parseInt(val);
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ba");
    }

    public static void staticSuperCleaningRoutine() {}
}
