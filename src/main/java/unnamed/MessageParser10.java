package unnamed;

import multime.MultiME;

// 战斗动作: "<r>actT,delay,..." 一条, T 选择其后以逗号分隔的字段
public final class MessageParser10 {

   public char type;
   public int timestamp;
   public int value;
   public int count;
   public String text;
   public String icon;
   public String tag;
   public String direction;
   public int minValue = -1;
   public int maxValue = -1;
   public int thirdValue;
   public int delay;
   public int repeat;
   public int offsetX;
   public int offsetY;

   static {
      MultiME.classLoaded("qz");
   }

   // the three optional animation fields: unit action, effect sprite, effect action
   private void parseAnimation() {
      String min = Tokenizer4.nextToken();
      String max = Tokenizer4.nextToken();
      String third = Tokenizer4.nextToken();
      if (min != null && min.length() > 0) {
         this.minValue = Integer.parseInt(min);
      }
      if (max != null && max.length() > 0) {
         this.maxValue = Integer.parseInt(max);
      }
      if (third != null && third.length() > 0) {
         this.thirdValue = Integer.parseInt(third);
      }
   }

   public final void parse(String message, int frame) {
      this.type = message.charAt(6);
      Tokenizer4.begin(message, 8, ",");
      this.timestamp = frame + Integer.parseInt(Tokenizer4.nextToken()) + 10;
      if (this.type == '0') {
         this.value = Integer.parseInt(Tokenizer4.nextToken());
         this.text = Tokenizer4.nextToken();
         this.icon = Tokenizer4.nextToken();
         this.tag = Tokenizer4.nextToken();
         parseAnimation();
      } else if (this.type == '1') {
         this.value = Integer.parseInt(Tokenizer4.nextToken());
         this.count = Integer.parseInt(Tokenizer4.nextToken());
         this.tag = Tokenizer4.nextToken();
      } else if (this.type == '2') {
         this.value = Integer.parseInt(Tokenizer4.nextToken());
         parseAnimation();
         this.text = Tokenizer4.nextToken();
         this.icon = Tokenizer4.nextToken();
         this.tag = Tokenizer4.nextToken();
      } else if (this.type == '3') {
         this.value = Integer.parseInt(Tokenizer4.nextToken());
         this.count = Integer.parseInt(Tokenizer4.nextToken());
         parseAnimation();
         this.tag = Tokenizer4.nextToken();
      } else if (this.type == '4' || this.type == '5' || this.type == '6') {
         this.value = Integer.parseInt(Tokenizer4.nextToken());
      } else if (this.type == '7') {
         this.tag = Tokenizer4.nextToken();
         this.repeat = Integer.parseInt(Tokenizer4.nextToken());
      } else if (this.type == '8' || this.type == 'e' || this.type == 'h') {
         this.tag = message.substring(message.indexOf(",") + 1);
      } else if (this.type == 'a') {
         parseAnimation();
         this.value = Integer.parseInt(Tokenizer4.nextToken());
         this.delay = Integer.parseInt(Tokenizer4.nextToken());
      } else if (this.type == 'b') {
         parseAnimation();
         this.offsetX = orDefault(Tokenizer4.nextToken(), 33);
         this.offsetY = orDefault(Tokenizer4.nextToken(), 39);
      } else if (this.type == 's') {
         this.tag = Tokenizer4.nextToken();
         this.offsetX = orDefault(Tokenizer4.nextToken(), 33);
         this.offsetY = orDefault(Tokenizer4.nextToken(), 39);
      } else if (this.type == 'z') {
         this.value = Integer.parseInt(Tokenizer4.nextToken());
         this.tag = Tokenizer4.nextToken();
      } else if (this.type == 'x') {
         this.value = Integer.parseInt(Tokenizer4.nextToken());
         this.offsetX = orDefault(Tokenizer4.nextToken(), 33);
         this.offsetY = orDefault(Tokenizer4.nextToken(), 39);
         this.repeat = Integer.parseInt(Tokenizer4.nextToken());
         this.direction = Tokenizer4.nextToken();
      } else if (this.type == 'r') {
         String id = Tokenizer4.nextToken();
         this.value = id != null && !"".equals(id) ? Integer.parseInt(id) : -1;
         this.repeat = Integer.parseInt(Tokenizer4.nextToken());
      } else if (this.type == 'y') {
         this.value = Integer.parseInt(Tokenizer4.nextToken());
         String part = Tokenizer4.nextToken();
         if ("m".equals(Tokenizer4.nextToken())) {
            this.icon = part;
         } else {
            this.text = part;
         }
      } else if (this.type == 'q') {
         this.offsetX = Integer.parseInt(Tokenizer4.nextToken());
      }
      if ("".equals(this.text)) {
         this.text = null;
      }
      if ("".equals(this.icon)) {
         this.icon = null;
      }
   }

   private static int orDefault(String token, int fallback) {
      return token != null && !"".equals(token) ? Integer.parseInt(token) : fallback;
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("qz");
   }

   public static void staticSuperCleaningRoutine() {}
}
