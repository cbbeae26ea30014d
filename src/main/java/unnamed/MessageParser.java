/*
 * Turns one comma-separated text message into the public fields of this object. The character at
 * index 6 selects a layout, and parse reads the remaining fields from TextUtil3 after pointing it
 * at the message from index 8 with "," as the separator. parse never clears fields first, so a
 * field that this message type does not write keeps whatever an earlier call or the constructor
 * left there. A required numeric token that is not a number makes Integer.parseInt throw
 * NumberFormatException out of parse, after some fields may already have been overwritten.
 */
package unnamed;

import multime.MultiME;

public final class MessageParser {

   /**
    * Compared as a char code: 48 to 56 are '0' to '8', and 97, 98, 99, 101, 104, 113, 114, 115,
    * 120, 121 and 122 are the letters a, b, c, e, h, q, r, s, x, y and z.
    */
   public char type;
   public String text;
   public String label;
   public String icon;
   public String tag;
   public int value;
   public int timestamp;
   public int count;
   public int minValue;
   public int maxValue;
   public int thirdValue;
   public int delay;
   public int repeat;
   public int offsetX;
   public int offsetY;

   static {
      MultiME.classLoaded("pm");
   }


   /**
    * Only minValue and maxValue start at -1. thirdValue starts at the int default of 0, so a
    * caller cannot tell from it alone whether the value was absent.
    */
   public MessageParser() {
      this.minValue = -1;
      this.maxValue = -1;
   }

   /**
    * The whole wire layout is set by the order of the TextUtil3.nextToken calls in each branch, so
    * swapping two reads swaps which field gets which token.
    */
   public final void parse(String message, int time) {
      this.type = message.charAt(6);
      TextUtil3.setSource(message, 8, ",");
      // The first token is relative to time, plus a fixed 10. For example, time 100 and token "5"
      // give timestamp 115.
      this.timestamp = time + Integer.parseInt(TextUtil3.nextToken()) + 10;
      String part;
      String nextPart;
      String lastPart;
      // Type '0' reads value, label, icon and text, then three optional numbers.
      if(this.type == 48) {
         this.value = Integer.parseInt(TextUtil3.nextToken());
         this.label = TextUtil3.nextToken();
         this.icon = TextUtil3.nextToken();
         this.text = TextUtil3.nextToken();
         String leadPart = TextUtil3.nextToken();
         part = TextUtil3.nextToken();
         nextPart = TextUtil3.nextToken();
         // An optional number is stored only when its token is non-null and non-empty. Otherwise
         // the field keeps its earlier value.
         if(leadPart != null && leadPart.length() > 0) {
            this.minValue = Integer.parseInt(leadPart);
         }

         if(part != null && part.length() > 0) {
            this.maxValue = Integer.parseInt(part);
         }

         if(nextPart != null && nextPart.length() > 0) {
            this.thirdValue = Integer.parseInt(nextPart);
         }
      } else if(this.type == 49) {
         this.value = Integer.parseInt(TextUtil3.nextToken());
         this.count = Integer.parseInt(TextUtil3.nextToken());
         this.text = TextUtil3.nextToken();
      } else if(this.type == 50) {
         // Type '2' holds the same three optional numbers as type '0', but they come before label,
         // icon and text instead of after them.
         this.value = Integer.parseInt(TextUtil3.nextToken());
         part = TextUtil3.nextToken();
         nextPart = TextUtil3.nextToken();
         lastPart = TextUtil3.nextToken();
         if(part != null && part.length() > 0) {
            this.minValue = Integer.parseInt(part);
         }

         if(nextPart != null && nextPart.length() > 0) {
            this.maxValue = Integer.parseInt(nextPart);
         }

         if(lastPart != null && lastPart.length() > 0) {
            this.thirdValue = Integer.parseInt(lastPart);
         }

         this.label = TextUtil3.nextToken();
         this.icon = TextUtil3.nextToken();
         this.text = TextUtil3.nextToken();
      } else if(this.type == 51) {
         // Type '3' puts count between value and the optional numbers, and then reads only text.
         this.value = Integer.parseInt(TextUtil3.nextToken());
         this.count = Integer.parseInt(TextUtil3.nextToken());
         part = TextUtil3.nextToken();
         nextPart = TextUtil3.nextToken();
         lastPart = TextUtil3.nextToken();
         if(part != null && part.length() > 0) {
            this.minValue = Integer.parseInt(part);
         }

         if(nextPart != null && nextPart.length() > 0) {
            this.maxValue = Integer.parseInt(nextPart);
         }

         if(lastPart != null && lastPart.length() > 0) {
            this.thirdValue = Integer.parseInt(lastPart);
         }

         this.text = TextUtil3.nextToken();
      } else if(this.type == 52) {
         this.value = Integer.parseInt(TextUtil3.nextToken());
      } else if(this.type == 53) {
         this.value = Integer.parseInt(TextUtil3.nextToken());
      } else if(this.type == 54) {
         this.value = Integer.parseInt(TextUtil3.nextToken());
      } else if(this.type == 55) {
         this.text = TextUtil3.nextToken();
         this.repeat = Integer.parseInt(TextUtil3.nextToken());
      } else if(this.type == 56) {
         // Types '8', 'e' and 'h' take everything after the first comma in the whole message,
         // commas included. For "abcdef8,x,y,z", text is "x,y,z". With no comma, indexOf returns
         // -1 and text becomes the whole message.
         this.text = message.substring(message.indexOf(",") + 1);
      } else if(this.type == 101) {
         this.text = message.substring(message.indexOf(",") + 1);
      } else if(this.type == 104) {
         this.text = message.substring(message.indexOf(",") + 1);
      } else if(this.type == 97) {
         // Type 'a' reads the optional numbers first, and then value and delay are both required.
         part = TextUtil3.nextToken();
         nextPart = TextUtil3.nextToken();
         lastPart = TextUtil3.nextToken();
         if(part != null && part.length() > 0) {
            this.minValue = Integer.parseInt(part);
         }

         if(nextPart != null && nextPart.length() > 0) {
            this.maxValue = Integer.parseInt(nextPart);
         }

         if(lastPart != null && lastPart.length() > 0) {
            this.thirdValue = Integer.parseInt(lastPart);
         }

         this.value = Integer.parseInt(TextUtil3.nextToken());
         this.delay = Integer.parseInt(TextUtil3.nextToken());
      } else if(this.type == 98) {
         part = TextUtil3.nextToken();
         nextPart = TextUtil3.nextToken();
         lastPart = TextUtil3.nextToken();
         if(part != null && part.length() > 0) {
            this.minValue = Integer.parseInt(part);
         }

         if(nextPart != null && nextPart.length() > 0) {
            this.maxValue = Integer.parseInt(nextPart);
         }

         if(lastPart != null && lastPart.length() > 0) {
            this.thirdValue = Integer.parseInt(lastPart);
         }

         // Empty or absent offsets fall back to the fixed defaults in parseOffsetX and
         // parseOffsetY.
         this.offsetX = parseOffsetX(TextUtil3.nextToken());
         this.offsetY = parseOffsetY(TextUtil3.nextToken());
      } else if(this.type == 99) {
         // Type 'c' carries nothing beyond the timestamp.
         ;
      } else if(this.type == 115) {
         this.text = TextUtil3.nextToken();
         this.offsetX = parseOffsetX(TextUtil3.nextToken());
         this.offsetY = parseOffsetY(TextUtil3.nextToken());
      } else if(this.type == 122) {
         this.value = Integer.parseInt(TextUtil3.nextToken());
         this.text = TextUtil3.nextToken();
         if(this.text != null && "".equals(this.text)) {
            ;
         }
      } else if(this.type == 120) {
         this.value = Integer.parseInt(TextUtil3.nextToken());
         this.offsetX = parseOffsetX(TextUtil3.nextToken());
         this.offsetY = parseOffsetY(TextUtil3.nextToken());
         this.repeat = Integer.parseInt(TextUtil3.nextToken());
         this.tag = TextUtil3.nextToken();
      } else if(this.type == 114) {
         // Type 'r' treats an empty or absent first token as value -1, while repeat is required.
         if((part = TextUtil3.nextToken()) != null && !"".equals(part)) {
            this.value = Integer.parseInt(part);
         } else {
            this.value = -1;
         }

         this.repeat = Integer.parseInt(TextUtil3.nextToken());
      } else if(this.type == 121) {
         this.value = Integer.parseInt(TextUtil3.nextToken());
         part = TextUtil3.nextToken();
         // A third token of exactly "m" stores the second token as icon. Any other third token
         // stores it as label.
         if(TextUtil3.nextToken().equals("m")) {
            this.icon = part;
         } else {
            this.label = part;
         }
      } else if(this.type == 113) {
         // Unlike types 'b', 's' and 'x', this offset has no default, so an empty token makes
         // Integer.parseInt throw.
         this.offsetX = Integer.parseInt(TextUtil3.nextToken());
      }

      // Empty label and icon are turned into null, so callers only need a null check, whatever the
      // message type.
      if("".equals(this.label)) {
         this.label = null;
      }

      if("".equals(this.icon)) {
         this.icon = null;
      }

   }

   /**
    * Returns 33 when token is null or empty. parseOffsetY does the same with 39.
    */
   private static int parseOffsetX(String token) {
      return token != null && !"".equals(token)?Integer.parseInt(token):33;
   }

   private static int parseOffsetY(String token) {
      return token != null && !"".equals(token)?Integer.parseInt(token):39;
   }

   /**
    * Does the same MultiME.classLoaded("pm") registration as the static initializer, but whenever
    * it is called.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("pm");
   }

   public static void staticSuperCleaningRoutine() {}
}
