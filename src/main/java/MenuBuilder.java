import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable {

   static MenuItem currentMenu;
   static MenuItem[] menuItems;
   static String pendingUrl;
   static int loadState;
   static int status;
   static int state;
   public static int counter;
   static String[] linkUrls;
   static MenuItem errorMenu;
   static MenuItem nolinkMenu;
   static Image leftIcon;
   static Image rightIcon;
   static int itemSpacing;
   static int[][] layoutPositions;
   static int linkCount;


   public final void run() {
      if(!Storage.openUrl(pendingUrl)) {
         status = -1;
      }

   }

   public static String[] buildLinks() {
      String source;
      if((source = Resources.getAppProperty(5)) == null) {
         return new String[]{"none"};
      } else {
         int count = 0;
         int end;
         for(int pos = 0; pos < source.length(); pos = end + "!.!".length()) {
            ++count;
            if((end = source.indexOf("!.!", pos)) == -1) {
               break;
            }
         }

         String[] links = new String[count];
         int pos = 0;
         String language = Resources.getText(65558);

         for(int index = 0; index < count; ++index) {
            if((end = source.indexOf("!.!", pos)) == -1) {
               end = source.length();
            }

            if(pos < end) {
               String link = source.substring(pos, end);
               if("none".equals(link)) {
                  links[index] = null;
               } else if("nolink".equals(link)) {
                  links[index] = "nolink";
               } else {
                  if(link.indexOf("aid=") == -1) {
                     link = link + "&aid=4";
                  }

                  if(link.indexOf("clk=") == -1) {
                     link = link + "&clk=0";
                  }

                  if(link.indexOf("car=") == -1) {
                     link = link + "&car=" + Resources.getAppProperty(2);
                  }

                  if(link.indexOf("lng") == -1) {
                     link = link + "&lng=" + language;
                  }

                  links[index] = link;
               }
            } else {
               links[index] = "nolink";
            }

            pos = end + "!.!".length();
         }

         return links;
      }
   }

   public static void buildMenu(int[] titleIds, int[] iconIds, int[] subtitleIds, int[] subIconIds, String[] links, int unusedA, int unusedB) {
      int count = titleIds.length;
      String[] titles = new String[count];
      Image[] icons = new Image[count];
      String[] subtitles = new String[count];
      Image[] subIcons = new Image[count];

      for(int index = 0; index < count; ++index) {
         titles[index] = Resources.getText(titleIds[index]);
         icons[index] = Resources.getImage(iconIds[index]);
         subtitles[index] = Resources.getText(subtitleIds[index]);
         subIcons[index] = Resources.getImage(subIconIds[index]);
      }

      linkUrls = links;
      linkCount = 0;

      for(int index = 0; index < links.length; ++index) {
         if(links[index] != null) {
            ++linkCount;
         }
      }

      itemSpacing = 34;
      int iconWidth = 0;
      if(linkCount > 1) {
         leftIcon = Resources.getImage(393216);
         rightIcon = Resources.getImage(393217);
         iconWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
      }

      linkUrls = new String[linkCount];
      menuItems = new MenuItem[linkCount];
      int slot = 0;

      for(int index = 0; index < links.length; ++index) {
         if(links[index] != null) {
            linkUrls[slot] = links[index];
            String title = null;
            if(titles[index] != null) {
               title = titles[index];
            }

            String subtitle = null;
            if(subtitles[index] != null) {
               subtitle = subtitles[index] + Resources.getLabelSuffix(2);
            }

            MenuItem item = new MenuItem();
            item.init(1, 2, 0);
            item.setHeader(title, (Image)null, 1);
            item.setCell(0, 1, subtitle, (Image)null, 0);
            item.softKeys[0] = 34;
            item.softKeys[1] = 5;
            item.setSize(Resources.getScreenWidth() - iconWidth, Resources.getScreenHeight());
            menuItems[slot] = item;
            ++slot;
         }
      }

      String header = Resources.getText(47);
      nolinkMenu = new MenuItem();
      nolinkMenu.init(1, 1, 0);
      nolinkMenu.setHeader(header, (Image)null, 1);
      nolinkMenu.setCell(0, 1, Resources.getText(65559), (Image)null, 0);
      nolinkMenu.softKeys[0] = 1;
      nolinkMenu.setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
      errorMenu = new MenuItem();
      errorMenu.init(1, 1, 0);
      errorMenu.setHeader(header, (Image)null, 1);
      errorMenu.setCell(0, 1, Resources.getText(65560), (Image)null, 0);
      errorMenu.softKeys[0] = 1;
      errorMenu.setSize(Resources.getScreenWidth(), Resources.getScreenHeight());
   }
}
