package unnamed;

import multime.MultiME;

public final class Packet {

    public char type;

    public String text;

    public int primary;

    public int extraA = -1;
    public int extraB = -1;
    public int extraC = 0;

    public int timeout;

    public String label;

    public String suffix;

    public int codeFrom;

    public String caption;

    public int codeTo;

    public int index;

    public int count;

    public int secondary;

    public final void parse(final String msg, final int currentTick) {
        this.type = msg.charAt(6);
        TextUtil.begin(msg, 8, ",");
        this.timeout = currentTick + Integer.parseInt(TextUtil.nextToken()) + 10;
        if (this.type == '0') {
            this.primary = Integer.parseInt(TextUtil.nextToken());
            this.label = TextUtil.nextToken();
            this.caption = TextUtil.nextToken();
            this.text = TextUtil.nextToken();
            final String v1 = TextUtil.nextToken();
            final String v2 = TextUtil.nextToken();
            final String v3 = TextUtil.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.extraA = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.extraB = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.extraC = Integer.parseInt(v3);
            }
        } else if (this.type == '1') {
            this.primary = Integer.parseInt(TextUtil.nextToken());
            this.secondary = Integer.parseInt(TextUtil.nextToken());
            this.text = TextUtil.nextToken();
        } else if (this.type == '2') {
            this.primary = Integer.parseInt(TextUtil.nextToken());
            final String v1 = TextUtil.nextToken();
            final String v2 = TextUtil.nextToken();
            final String v3 = TextUtil.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.extraA = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.extraB = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.extraC = Integer.parseInt(v3);
            }
            this.label = TextUtil.nextToken();
            this.caption = TextUtil.nextToken();
            this.text = TextUtil.nextToken();
        } else if (this.type == '3') {
            this.primary = Integer.parseInt(TextUtil.nextToken());
            this.secondary = Integer.parseInt(TextUtil.nextToken());
            final String v1 = TextUtil.nextToken();
            final String v2 = TextUtil.nextToken();
            final String v3 = TextUtil.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.extraA = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.extraB = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.extraC = Integer.parseInt(v3);
            }
            this.text = TextUtil.nextToken();
        } else if (this.type == '4') {
            this.primary = Integer.parseInt(TextUtil.nextToken());
        } else if (this.type == '5') {
            this.primary = Integer.parseInt(TextUtil.nextToken());
        } else if (this.type == '6') {
            this.primary = Integer.parseInt(TextUtil.nextToken());
        } else if (this.type == '7') {
            this.text = TextUtil.nextToken();
            this.count = Integer.parseInt(TextUtil.nextToken());
        } else if (this.type == '8') {
            this.text = msg.substring(msg.indexOf(",") + 1);
        } else if (this.type == 'e') {
            this.text = msg.substring(msg.indexOf(",") + 1);
        } else if (this.type == 'h') {
            this.text = msg.substring(msg.indexOf(",") + 1);
        } else if (this.type == 'a') {
            final String v1 = TextUtil.nextToken();
            final String v2 = TextUtil.nextToken();
            final String v3 = TextUtil.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.extraA = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.extraB = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.extraC = Integer.parseInt(v3);
            }
            this.primary = Integer.parseInt(TextUtil.nextToken());
            this.index = Integer.parseInt(TextUtil.nextToken());
        } else if (this.type == 'b') {
            final String v1 = TextUtil.nextToken();
            final String v2 = TextUtil.nextToken();
            final String v3 = TextUtil.nextToken();
            if (v1 != null && v1.length() > 0) {
                this.extraA = Integer.parseInt(v1);
            }
            if (v2 != null && v2.length() > 0) {
                this.extraB = Integer.parseInt(v2);
            }
            if (v3 != null && v3.length() > 0) {
                this.extraC = Integer.parseInt(v3);
            }
            this.codeFrom = parseStart(TextUtil.nextToken());
            this.codeTo = parseEnd(TextUtil.nextToken());
        } else if (this.type != 'c') {
            if (this.type == 's') {
                this.text = TextUtil.nextToken();
                this.codeFrom = parseStart(TextUtil.nextToken());
                this.codeTo = parseEnd(TextUtil.nextToken());
            } else if (this.type == 'z') {
                this.primary = Integer.parseInt(TextUtil.nextToken());
                this.text = TextUtil.nextToken();
                if (this.text != null && "".equals(this.text)) {

                }
            } else if (this.type == 'x') {
                this.primary = Integer.parseInt(TextUtil.nextToken());
                this.codeFrom = parseStart(TextUtil.nextToken());
                this.codeTo = parseEnd(TextUtil.nextToken());
                this.count = Integer.parseInt(TextUtil.nextToken());
                this.suffix = TextUtil.nextToken();
            } else if (this.type == 'r') {
                final String v1 = TextUtil.nextToken();
                if (v1 != null && !"".equals(v1)) {
                    this.primary = Integer.parseInt(v1);
                } else {
                    this.primary = -1;
                }
                this.count = Integer.parseInt(TextUtil.nextToken());
            } else if (this.type == 'y') {
                this.primary = Integer.parseInt(TextUtil.nextToken());
                final String str = TextUtil.nextToken();
                final String param = TextUtil.nextToken();
                if (param.equals("m")) {
                    this.caption = str;
                } else {
                    this.label = str;
                }
            } else if (this.type == 'q') {
                this.codeFrom = Integer.parseInt(TextUtil.nextToken());
            }
        }
        if ("".equals(this.label)) {
            this.label = null;
        }
        if ("".equals(this.caption)) {
            this.caption = null;
        }
    }

    private static int parseStart(String token) {
        if (token == null || "".equals(token)) {
            token = "33";
        }
        final int f = Integer.parseInt(token);
        return f;
    }

    private static int parseEnd(String token) {
        if (token == null || "".equals(token)) {
            token = "39";
        }
        final int f = Integer.parseInt(token);
        return f;
    }

    public static void staticSuperCleaningRoutine() {
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("gl");
    }

    static {
        MultiME.classLoaded("gl");
    }
}
