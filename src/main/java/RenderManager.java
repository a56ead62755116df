/*
 * Loads and caches the game's PNG images by numeric id, keeps map tiles in pages, and batches draw
 * requests in a fixed ring of parallel arrays. Each enqueue method writes one slot's fields at
 * queueHead and then calls advanceQueue, which records the slot in queueOrder and moves the head
 * on. drawQueued later reads a slot by index and draws it according to its kind. Image slots go
 * through drawTransformedImage, which picks the cached or map image by id, maps a small transform
 * code to a Sprite transform and clips the source region to the image bounds.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RenderManager
{

  /**
   * Ids below this value index imageNames; ids at or above it are map tiles, split into pages of
   * this many tiles.
   */
  public static final int MAP_TILE_PAGE_SIZE = 200;
  /**
   * Order matters: each name's position is its image id, and loadImage turns a name into a file
   * under /images/ ending in .png.
   */
  public static final String imageNames[] =
  {
    "boomeffect",
    "call",
    "card",
    "cardBg2",
    "cardJoker",
    "chunguangtunyue",
    "daqiaotexiao",
    "daxijingshe",
    "diaochangtexiao",
    "dizhu",
    "frame",
    "huojian",
    "itemkuang",
    "jiemian1",
    "jiemian2",
    "jinbi",
    "kaiji1",
    "kaiji2",
    "kaiji3",
    "kaiji4",
    "kaiji5",
    "kaiji6",
    "kaiji7",
    "kaijiren1",
    "kaijiren2",
    "kaijiren3",
    "kaijiren4",
    "kaijiren5",
    "kaijiren6",
    "load",
    "loadbg",
    "lvup",
    "map",
    "mapname",
    "mapxuanze",
    "menu",
    "menubg",
    "menuxuanze",
    "midbg",
    "midmenubg",
    "monternet",
    "moshibg",
    "moshixuanze",
    "num",
    "num2",
    "num3",
    "nuqi",
    "paixiaoshi",
    "pass",
    "qingguoyindan",
    "quchangbuduan",
    "role1",
    "role2",
    "role3",
    "role4",
    "role5",
    "role6",
    "rolebg",
    "rolebiaoqing",
    "rolejiantou",
    "rolename",
    "rolexuanze",
    "rolexuanze2",
    "rolexuanzekuang",
    "rolezhuangtai",
    "select",
    "selectFrame",
    "shengbai",
    "shengkuang",
    "shifouyinyue",
    "sp",
    "stoppai",
    "texiaobg1",
    "texiaobg2",
    "texiaobg3",
    "texiaobg4",
    "texiaobg5",
    "texiaobg6",
    "texiaoeffect",
    "weigoumaizhuangbei",
    "xiaoqiaotexiao",
    "xin",
    "xingcaitexiao",
    "xuanze",
    "xuanzepai",
    "yanchen",
    "yueyingtexiao",
    "yuluhuanjin",
    "yun",
    "yunvpingxiao",
    "zhadan",
    "zhenjitexiao",
    "zhuangbei1",
    "zhuangbei2",
    "zhuangbei3",
    "zhuangbei4",
    "zhuangbeiname",
    "zhuomianbg1",
    "zhuomianbg2",
    "zhuomianbg3",
    "zishenzhuangtaixuanze",
    "tishi",

  };
  /**
   * Each IMAGE_ID constant is just the matching index into imageNames and imageCache.
   */
  public static final byte IMAGE_ID_0 = 0;
  public static final byte IMAGE_ID_1 = 1;
  public static final byte IMAGE_ID_2 = 2;
  public static final byte IMAGE_ID_3 = 3;
  public static final byte IMAGE_ID_4 = 4;
  public static final byte IMAGE_ID_5 = 5;
  public static final byte IMAGE_ID_6 = 6;
  public static final byte IMAGE_ID_7 = 7;
  public static final byte IMAGE_ID_8 = 8;
  public static final byte IMAGE_ID_9 = 9;
  public static final byte IMAGE_ID_10 = 10;
  public static final byte IMAGE_ID_11 = 11;
  public static final byte IMAGE_ID_12 = 12;
  public static final byte IMAGE_ID_13 = 13;
  public static final byte IMAGE_ID_14 = 14;
  public static final byte IMAGE_ID_15 = 15;
  public static final byte IMAGE_ID_16 = 16;
  public static final byte IMAGE_ID_17 = 17;
  public static final byte IMAGE_ID_18 = 18;
  public static final byte IMAGE_ID_19 = 19;
  public static final byte IMAGE_ID_20 = 20;
  public static final byte IMAGE_ID_21 = 21;
  public static final byte IMAGE_ID_22 = 22;
  public static final byte IMAGE_ID_23 = 23;
  public static final byte IMAGE_ID_24 = 24;
  public static final byte IMAGE_ID_25 = 25;
  public static final byte IMAGE_ID_26 = 26;
  public static final byte IMAGE_ID_27 = 27;
  public static final byte IMAGE_ID_28 = 28;
  public static final byte IMAGE_ID_29 = 29;
  public static final byte IMAGE_ID_30 = 30;
  public static final byte IMAGE_ID_31 = 31;
  public static final byte IMAGE_ID_32 = 32;
  public static final byte IMAGE_ID_33 = 33;
  public static final byte IMAGE_ID_34 = 34;
  public static final byte IMAGE_ID_35 = 35;
  public static final byte IMAGE_ID_36 = 36;
  public static final byte IMAGE_ID_37 = 37;
  public static final byte IMAGE_ID_38 = 38;
  public static final byte IMAGE_ID_39 = 39;
  public static final byte IMAGE_ID_40 = 40;
  public static final byte IMAGE_ID_41 = 41;
  public static final byte IMAGE_ID_42 = 42;
  public static final byte IMAGE_ID_43 = 43;
  public static final byte IMAGE_ID_44 = 44;
  public static final byte IMAGE_ID_45 = 45;
  public static final byte IMAGE_ID_46 = 46;
  public static final byte IMAGE_ID_47 = 47;
  public static final byte IMAGE_ID_48 = 48;
  public static final byte IMAGE_ID_49 = 49;
  public static final byte IMAGE_ID_50 = 50;
  public static final byte IMAGE_ID_51 = 51;
  public static final byte IMAGE_ID_52 = 52;
  public static final byte IMAGE_ID_53 = 53;
  public static final byte IMAGE_ID_54 = 54;
  public static final byte IMAGE_ID_55 = 55;
  public static final byte IMAGE_ID_56 = 56;
  public static final byte IMAGE_ID_57 = 57;
  public static final byte IMAGE_ID_58 = 58;
  public static final byte IMAGE_ID_59 = 59;
  public static final byte IMAGE_ID_60 = 60;
  public static final byte IMAGE_ID_61 = 61;
  public static final byte IMAGE_ID_62 = 62;
  public static final byte IMAGE_ID_63 = 63;
  public static final byte IMAGE_ID_64 = 64;
  public static final byte IMAGE_ID_65 = 65;
  public static final byte IMAGE_ID_66 = 66;
  public static final byte IMAGE_ID_67 = 67;
  public static final byte IMAGE_ID_68 = 68;
  public static final byte IMAGE_ID_69 = 69;
  public static final byte IMAGE_ID_70 = 70;
  public static final byte IMAGE_ID_71 = 71;
  public static final byte IMAGE_ID_72 = 72;
  public static final byte IMAGE_ID_73 = 73;
  public static final byte IMAGE_ID_74 = 74;
  public static final byte IMAGE_ID_75 = 75;
  public static final byte IMAGE_ID_76 = 76;
  public static final byte IMAGE_ID_77 = 77;
  public static final byte IMAGE_ID_78 = 78;
  public static final byte IMAGE_ID_79 = 79;
  public static final byte IMAGE_ID_80 = 80;
  public static final byte IMAGE_ID_81 = 81;
  public static final byte IMAGE_ID_82 = 82;
  public static final byte IMAGE_ID_83 = 83;
  public static final byte IMAGE_ID_84 = 84;
  public static final byte IMAGE_ID_85 = 85;
  public static final byte IMAGE_ID_86 = 86;
  public static final byte IMAGE_ID_87 = 87;
  public static final byte IMAGE_ID_88 = 88;
  public static final byte IMAGE_ID_89 = 89;
  public static final byte IMAGE_ID_90 = 90;
  public static final byte IMAGE_ID_91 = 91;
  public static final byte IMAGE_ID_92 = 92;
  public static final byte IMAGE_ID_93 = 93;
  public static final byte IMAGE_ID_94 = 94;
  public static final byte IMAGE_ID_95 = 95;
  public static final byte IMAGE_ID_96 = 96;
  public static final byte IMAGE_ID_97 = 97;
  public static final byte IMAGE_ID_98 = 98;
  public static final byte IMAGE_ID_99 = 99;
  public static final byte IMAGE_ID_100 = 100;
  public static final byte IMAGE_ID_101 = 101;
  /**
   * Lazily filled cache with one slot per name; a null slot means not loaded yet, failed to load,
   * or unloaded.
   */
  private static Image imageCache[] = new Image[imageNames.length];

  /**
   * Returns the cached image and loads it on first request. If loading fails, the slot stays null,
   * null is returned, and the next call tries the file again. id must be a valid index into
   * imageNames.
   */
  public static Image getImage(int id)
  {
    Image img = imageCache[id];
    if (img == null)
    {
      // Stores the loaded image, or null, before returning, so later calls skip the file read.
      imageCache[id] = loadImage(imageNames[id]);
      return imageCache[id];
    }
    return img;
  }

  /**
   * Returns a new image mirrored left to right; the same Sprite transform is code 1 in
   * drawTransformedImage.
   */
  public static Image mirrorImage(Image original)
  {
    return Image.createImage(original,
      0,
      0,
      original.getWidth(),
      original.getHeight(),
      Sprite.TRANS_MIRROR);
  }

  /**
   * Mirror plus a 180 degree turn flips top to bottom, matching code 2 in drawTransformedImage.
   */
  public static Image flipImageVertical(Image original)
  {
    return Image.createImage(original,
      0,
      0,
      original.getWidth(),
      original.getHeight(),
      Sprite.TRANS_MIRROR_ROT180);
  }

  /**
   * Turns the whole image by 180 degrees, matching code 3 in drawTransformedImage.
   */
  public static Image rotateImage(Image original)
  {
    return Image.createImage(original,
      0,
      0,
      original.getWidth(),
      original.getHeight(),
      Sprite.TRANS_ROT180);
  }

  /**
   * Makes sure the image for id is in the cache and returns it, or null if it could not be loaded.
   */
  public static Image preloadImage(int id,
    int secondImageId)
  {
    getImage(id);
    return imageCache[id];
  }
  /**
   * Anchor combinations passed straight to Graphics draw calls.
   */
  public static final int RECT_ANCHOR_FLAG = Graphics.TOP | Graphics.LEFT;
  public static final int ANCHOR_36 = Graphics.BOTTOM | Graphics.LEFT;
  public static final int ARC_ANCHOR_FLAG = Graphics.TOP | Graphics.HCENTER;
  /** Map */
  // 备用缓存，未使用
  private static Image[] spareImageCache = new Image[imageNames.length];
  // 地图图片，按页存放
  private static Image[][] mapImages = new Image[5][];

  /**
   * 获取一张地图图片
   */
  public static Image getMapImage(
    int i,
    int tempImageCacheSlot)// 图片序号
  {
    // Splits a global tile number into page and position: tile 415 is page 2, index 15. The page
    // must have been filled by loadMapImages, and the number must stay below 1000, since there are
    // 5 pages of 200.
    int page = i / MAP_TILE_PAGE_SIZE;// 图片是第几页
    int j = i % MAP_TILE_PAGE_SIZE;
    return mapImages[page][j];
  }

  // 读取地图tile图片
  public static Image[] loadMapImages(
    String tiles[],
    int cacheSlot)
  {
    // Replaces the whole page held in cacheSlot with a fresh array sized to tiles; cacheSlot must
    // be 0 to 4. Tile j of this page is reached as global number cacheSlot * 200 + j.
    mapImages[cacheSlot] = null;
    mapImages[cacheSlot] = new Image[tiles.length];
    for (int j = 0; j < tiles.length; j++)
    {
      try
      {
        // A tile whose PNG under /images/map/ cannot be read leaves a null entry, and the
        // remaining tiles still load.
        mapImages[cacheSlot][j] =
          Image.createImage(
          "/images/map/" + tiles[j] + ".png");
      }
      catch (IOException e)
      {
      }
    }
    return null;
  }

  public static Image createBlankImage(
    int w,
    int h)
  {
    // Gives a new mutable image of the given size, which can be drawn into.
    return Image.createImage(w, h);
  }

  /**
   * Reads the PNG from the application's resources; any exception is printed and turned into a
   * null result rather than thrown.
   */
  public static Image loadImage(
    String fileName)
  {
    try
    {
      return Image.createImage("/images/" + fileName + ".png");

    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  public static void unloadImage(int id)
  {
    // Dropping the reference lets getImage reload the file on its next request.
    imageCache[id] = null;
  }

  public static void unloadAllImages()
  {
    // Clears every cache slot; map pages in mapImages are not touched.
    for (int i = 0; i < imageCache.length; i++)
    {
      unloadImage(i);
    }
  }
  public final static byte ALIGN_0 = 0;
  public final static byte ALIGN_1 = 1;
  public final static byte ALIGN_2 = 2;
  public final static byte ALIGN_3 = 3;
  /**
   * Values stored in kind[] that select the drawing branch in drawQueued.
   */
  public static final byte SHAPE_ROUND_RECT = 0;
  public static final byte SHAPE_RECT = 1;
  public static final byte SHAPE_ARC = 2;
  public static final byte SHAPE_LINE = 3;
  public static final byte SHAPE_TEXT = 4;
  public static final byte SHAPE_IMAGE_REGION = 5;
  // 队列中放多少待做元素
  public static final int QUEUE_SIZE = 400;
  // 下一个放入队列的位置
  static int queueHead = 0;
  /**
   * Slot indexes in the order they were enqueued; advanceQueue appends each new slot here and
   * raises queueOrderCount by one.
   */
  public static int queueOrder[] = new int[QUEUE_SIZE];
  public static short queueOrderCount = 0;
  /**
   * Parallel per-slot fields, all indexed by the same slot number. Each enqueue method fills only
   * the fields its kind uses, so unwritten fields keep what the slot held before. Coordinates and
   * sizes are narrowed to short.
   */
  static short srcX[] = new short[QUEUE_SIZE];
  static short srcY[] = new short[QUEUE_SIZE];
  static short srcW[] = new short[QUEUE_SIZE];
  static short srcH[] = new short[QUEUE_SIZE];
  static short posX[] = new short[QUEUE_SIZE];
  static short posY[] = new short[QUEUE_SIZE];
  static short rectW[] = new short[QUEUE_SIZE];
  static short rectH[] = new short[QUEUE_SIZE];
  static short arcW[] = new short[QUEUE_SIZE];
  static short arcH[] = new short[QUEUE_SIZE];
  static short layer[] = new short[QUEUE_SIZE];
  static short imageId[] = new short[QUEUE_SIZE];
  static int anchor[] = new int[QUEUE_SIZE];
  static byte transform[] = new byte[QUEUE_SIZE];
  static boolean fillFlag[] = new boolean[QUEUE_SIZE];
  static int color[] = new int[QUEUE_SIZE];
  static String text[] = new String[QUEUE_SIZE];
  static byte kind[] = new byte[QUEUE_SIZE];
  public static final byte ANCHOR_15 = 15;
  public static final byte ANCHOR_14 = 14;
  public static final byte ANCHOR_13 = 13;
  public static final byte ANCHOR_12 = 12;
  public static final byte ANCHOR_11 = 11;
  public static final byte ANCHOR_10 = 10;
  public static final byte ANCHOR_9 = 9;
  public static final byte ANCHOR_8 = 8;
  public static final byte ANCHOR_7 = 7;
  public static final byte ANCHOR_6 = 6;
  public static final byte ANCHOR_5 = 5;
  public static final byte ANCHOR_4 = 4;
  public static final byte ANCHOR_3 = 3;
  public static final byte ANCHOR_2 = 2;
  public static final byte ANCHOR_1 = 1;
  public static final byte ANCHOR_0 = 0;

  /**
   * 把一段文字放到队列结尾，按次序记下类型、x、y、锚点、颜色和时长
   */
  public static void enqueueText(byte shapeType,
    String message,
    int textX,
    int textY,
    int textAnchor,
    int textColor,
    int textLayer)
  {

    // Text slots store the string, position, anchor, color and layer; drawQueued releases the
    // string again after drawing.
    text[queueHead] = message;
    kind[queueHead] = shapeType;
    posX[queueHead] = (short) textX;
    posY[queueHead] = (short) textY;
    anchor[queueHead] = textAnchor;
    color[queueHead] = textColor;
    layer[queueHead] = (short) textLayer;
    advanceQueue();
  }

  public static void enqueueShape(byte shapeType,
    int shapeX,
    int shapeY,
    int shapeWidth,
    int shapeHeight,
    int arcWidth,
    int arcHeight,
    boolean fillShape,
    int shapeAnchor,
    int shapeColor,
    int shapeLayer)
  {
    // Writes every field a rounded rectangle or arc needs, including the fill flag and the two arc
    // values.
    if (isAreaFree(shapeX, shapeY, shapeWidth, shapeHeight,
      shapeAnchor))
    {
      kind[queueHead] = shapeType;
      posX[queueHead] = (short) shapeX;
      posY[queueHead] = (short) shapeY;
      rectW[queueHead] = (short) shapeWidth;
      rectH[queueHead] = (short) shapeHeight;
      arcW[queueHead] = (short) arcWidth;
      arcH[queueHead] = (short) arcHeight;
      fillFlag[queueHead] = fillShape;
      anchor[queueHead] = shapeAnchor;
      color[queueHead] = shapeColor;
      layer[queueHead] = (short) shapeLayer;
      advanceQueue();
    }
  }

  public static void enqueueRect(byte shapeType,
    int rectX,
    int rectY,
    int rectWidth,
    int rectHeight,
    int rectAnchor,
    int rectColor,
    int rectLayer)
  {
    // Stores no fill flag or arc values, so drawQueued uses whatever those fields last held in
    // this slot.
    if (isAreaFree(rectX, rectY, rectWidth, rectHeight,
      rectAnchor))
    {
      kind[queueHead] = shapeType;
      posX[queueHead] = (short) rectX;
      posY[queueHead] = (short) rectY;
      rectW[queueHead] = (short) rectWidth;
      rectH[queueHead] = (short) rectHeight;
      anchor[queueHead] = rectAnchor;
      color[queueHead] = rectColor;
      layer[queueHead] = (short) rectLayer;
      advanceQueue();
    }
  }

  public static void enqueueFlaggedRect(byte shapeType,
    int rectX,
    int rectY,
    int rectWidth,
    int rectHeight,
    boolean fillRect,
    int rectAnchor,
    int rectColor,
    int rectLayer)
  {
    // Same as enqueueRect, but also records whether to fill.
    if (isAreaFree(rectX, rectY, rectWidth, rectHeight,
      rectAnchor))
    {
      kind[queueHead] = shapeType;
      posX[queueHead] = (short) rectX;
      posY[queueHead] = (short) rectY;
      rectW[queueHead] = (short) rectWidth;
      rectH[queueHead] = (short) rectHeight;
      anchor[queueHead] = rectAnchor;
      color[queueHead] = rectColor;
      fillFlag[queueHead] = fillRect;
      layer[queueHead] = (short) rectLayer;
      advanceQueue();
    }
  }

  public static void enqueueSprite(int spriteImageId,
    int spriteX,
    int spriteY,
    int spriteAnchor,
    byte spriteTransform,
    int spriteLayer)
  {
    // Queues the whole image: the source region runs from 0,0 to the full width and height, read
    // from the cache, which loads the image on first use.
    if (isAreaFree(spriteX, spriteY, getImage(spriteImageId).getWidth(), getImage(spriteImageId).getHeight(),
      spriteAnchor))
    {
      imageId[queueHead] = (short) spriteImageId;
      posX[queueHead] = (short) spriteX;
      posY[queueHead] = (short) spriteY;
      srcX[queueHead] = 0;
      srcY[queueHead] = 0;
      srcW[queueHead] =
        (short) getImage(spriteImageId).getWidth();
      srcH[queueHead] =
        (short) getImage(spriteImageId).getHeight();
      anchor[queueHead] = spriteAnchor;
      transform[queueHead] = spriteTransform;
      layer[queueHead] = (short) spriteLayer;
      kind[queueHead] = SHAPE_IMAGE_REGION;
      advanceQueue();
    }
  }

  public static void enqueueSpriteRegion(int spriteImageId,
    int spriteX,
    int spriteY,
    int regionX,
    int regionY,
    int regionW,
    int regionH,
    int spriteAnchor,
    byte spriteTransform,
    int spriteLayer)
  {
    // Queues only the given source rectangle of the image, copied into the src fields.
    if (isAreaFree(spriteX, spriteY, regionW, regionH,
      spriteAnchor))
    {
      imageId[queueHead] = (short) spriteImageId;
      posX[queueHead] = (short) spriteX;
      posY[queueHead] = (short) spriteY;
      srcX[queueHead] = (short) regionX;
      srcY[queueHead] = (short) regionY;
      srcW[queueHead] = (short) regionW;
      srcH[queueHead] = (short) regionH;
      anchor[queueHead] = spriteAnchor;
      transform[queueHead] = spriteTransform;
      layer[queueHead] = (short) spriteLayer;
      kind[queueHead] = SHAPE_IMAGE_REGION;
      advanceQueue();
    }
  }

  public static void enqueueSpriteBytes(int spriteImageId,
    int spriteX,
    int spriteY,
    byte regionBounds[],
    int spriteAnchor,
    byte spriteTransform,
    int spriteLayer)
  {
    // regionBounds holds x, y, width and height in indexes 0 to 3; each is widened from byte to
    // short.
    if (isAreaFree(spriteX, spriteY,
      regionBounds[2], regionBounds[3],
      spriteAnchor))
    {
      imageId[queueHead] = (short) spriteImageId;
      posX[queueHead] = (short) spriteX;
      posY[queueHead] = (short) spriteY;
      srcX[queueHead] = (short) regionBounds[0];
      srcY[queueHead] = (short) regionBounds[1];
      srcW[queueHead] = (short) regionBounds[2];
      srcH[queueHead] = (short) regionBounds[3];
      anchor[queueHead] = spriteAnchor;
      transform[queueHead] = spriteTransform;
      layer[queueHead] = (short) spriteLayer;
      kind[queueHead] = SHAPE_IMAGE_REGION;
      advanceQueue();
    }
  }

  public static void enqueueSpriteInts(int spriteImageIndex,
    int spriteX,
    int spriteY,
    int regionBounds[],
    int spriteAnchor,
    byte spriteTransform,
    int spriteLayer)
  {
    // Same four-entry layout as enqueueSpriteBytes, with int bounds narrowed to short.
    if (isAreaFree(spriteX, spriteY,
      regionBounds[2], regionBounds[3],
      spriteAnchor))
    {
      imageId[queueHead] = (short) spriteImageIndex;
      posX[queueHead] = (short) spriteX;
      posY[queueHead] = (short) spriteY;
      srcX[queueHead] = (short) regionBounds[0];
      srcY[queueHead] = (short) regionBounds[1];
      srcW[queueHead] = (short) regionBounds[2];
      srcH[queueHead] = (short) regionBounds[3];
      anchor[queueHead] = spriteAnchor;
      transform[queueHead] = spriteTransform;
      layer[queueHead] = (short) spriteLayer;
      kind[queueHead] = SHAPE_IMAGE_REGION;
      advanceQueue();
    }
  }

  public static void enqueueSpriteShorts(int spriteImageIndex,
    int spriteX,
    int spriteY,
    short regionBounds[],
    int spriteAnchor,
    byte spriteTransform,
    int spriteLayer)
  {
    // Same four-entry layout, copied without conversion.
    if (isAreaFree(spriteX, spriteY,
      regionBounds[2], regionBounds[3],
      spriteAnchor))
    {
      imageId[queueHead] = (short) spriteImageIndex;
      posX[queueHead] = (short) spriteX;
      posY[queueHead] = (short) spriteY;
      srcX[queueHead] = regionBounds[0];
      srcY[queueHead] = regionBounds[1];
      srcW[queueHead] = regionBounds[2];
      srcH[queueHead] = regionBounds[3];
      anchor[queueHead] = spriteAnchor;
      transform[queueHead] = spriteTransform;
      layer[queueHead] = (short) spriteLayer;
      kind[queueHead] = SHAPE_IMAGE_REGION;
      advanceQueue();
    }
  }

  public static void drawTransformedImage(
    Graphics g,
    int id,
    int drawX,
    int drawY,
    int regionX,
    int regionY,
    int regionW,
    int regionH,
    int anchor,
    int transformType)
  {
    // 编号不小于一页大小的是地图图片
    Image img = id >= MAP_TILE_PAGE_SIZE ? getMapImage(id, 0) : getImage(id);
    // Codes 1, 2 and 3 select mirror, vertical flip and 180 degree turn, as in mirrorImage,
    // flipImageVertical and rotateImage; any other code draws unchanged. Ids of 200 and above come
    // from the map pages instead of the cache.
    int spriteTransform = Sprite.TRANS_NONE;
    switch (transformType)
    {
      case 1:
        spriteTransform = Sprite.TRANS_MIRROR;
        break;
      case 2:
        spriteTransform = Sprite.TRANS_MIRROR_ROT180;
        break;
      case 3:
        spriteTransform = Sprite.TRANS_ROT180;
        break;
      default:
        break;
    }
    // 裁掉超出图片范围的部分
    if (regionX + regionW >= img.getWidth())
    {
      // Shrinks the region to end at the image edge: width 50, regionX 40 and regionW 20 give
      // regionW 10.
      regionW = img.getWidth() - regionX;
    }
    if (regionY + regionH >= img.getHeight())
    {
      // Same clipping on the vertical axis.
      regionH = img.getHeight() - regionY;
    }
    // Nothing is drawn if clipping left no area or the region starts left of or above the image.
    if (regionW > 0 && regionH > 0 && regionX >= 0 && regionY >= 0)
    {
      g.drawRegion(img, regionX, regionY, regionW, regionH, spriteTransform,
        drawX, drawY, anchor);
    }
  }

  /**
   * Every enqueue method checks this before writing a slot; it returns true for any input, so all
   * requests are queued.
   */
  public static final boolean isAreaFree(int areaX, int areaY, int areaWidth, int areaHeight, int areaAnchor)
  {
    return true;
  }

  public static boolean pointInRect(int x,
    int y,
    int testRectX,
    int testRectY,
    int testRectWidth,
    int testRectHeight)
  {
    // Both edges count as inside: with testRectX 10 and width 20, any x from 10 to 30 passes.
    return x <= testRectX + testRectWidth &&
      x >= testRectX &&
      y <= testRectY + testRectHeight &&
      y >= testRectY;
  }

  public static void drawGlowText(
    Graphics g,
    String string,
    int textX,
    int textY,
    int textAnchor,
    int textColor)
  {
    // Any color except 0xffff00 is drawn once as given; that one color is drawn in two shades
    // split by clip rectangles.
    if (textColor != 0xffff00)
    {
      g.setColor(textColor);
      g.drawString(string, textX, textY, textAnchor);
    }
    else
    {
      // The first pass colors the text from textY down; the second repaints from textY + 8 down,
      // so only the top 8 rows keep the first shade.
      g.setClip(0, textY, 240, 20);
      g.setColor(0xffb415);// 上半部分
      g.drawString(string, textX, textY, textAnchor);
      g.setClip(0, textY + 8, 240, 20);
      g.setColor(0xd98000);// 下半部分
      g.drawString(string, textX, textY, textAnchor);
      // Restores the clip to the 240 by 320 area afterwards, replacing whatever clip the caller
      // had set.
      g.setClip(0, 0, 240, 320);
    }
  }

  private static void advanceQueue()
  {
    // Records the slot just written, then moves the head. queueOrderCount must stay below
    // QUEUE_SIZE, or this store throws ArrayIndexOutOfBoundsException.
    queueOrder[queueOrderCount++] = queueHead;
    queueHead++;
    // The head wraps from 399 back to 0, so after 400 enqueues new items overwrite the oldest
    // slots.
    if (queueHead == QUEUE_SIZE)
    {
      queueHead = 0;
    }
  }

  public static void drawQueued(Graphics g, int index)
  {
    // Draws one slot given its slot index, as stored in queueOrder; an unknown kind draws nothing.
    switch (kind[index])
    {
      case SHAPE_ROUND_RECT:
        int drawY = posY[index];
        // Only the exact TOP|LEFT anchor keeps y as the top edge; any other anchor treats y as the
        // bottom, so y 100 with height 20 draws from 80.
        if (anchor[index] == (Graphics.TOP | Graphics.LEFT))
        {
          drawY = posY[index];
        }
        else
        {
          drawY = posY[index] - rectH[index];
        }
        g.setColor(color[index]);
        if (fillFlag[index])
        {
          // Graphics takes x, y, width and height here, then the arc width and arc height for the
          // corners.
          g.fillRoundRect(posX[index],
            drawY,
            rectW[index], rectH[index],
            arcW[index], arcH[index]);
        }
        else
        {
          g.drawRoundRect(posX[index],
            drawY,
            rectW[index], rectH[index],
            arcW[index], arcH[index]);
        }
        break;
      case SHAPE_RECT:
        // Same top-or-bottom anchor rule as the rounded rectangle case.
        drawY = posY[index];
        if (anchor[index] == (Graphics.TOP | Graphics.LEFT))
        {
          drawY = posY[index];
        }
        else
        {
          drawY = posY[index] - rectH[index];
        }
        g.setColor(color[index]);
        if (fillFlag[index])
        {
          g.fillRect(posX[index], drawY, rectW[index], rectH[index]);
        }
        else
        {
          g.drawRect(posX[index], drawY, rectW[index], rectH[index]);
        }
        break;
      case SHAPE_ARC:
        drawY = posY[index];
        if (anchor[index] == (Graphics.TOP | Graphics.LEFT))
        {
          drawY = posY[index];
        }
        else
        {
          drawY = posY[index] - rectH[index];
        }
        // The bounding box comes from rectW and rectH; arcW and arcH are passed as the start angle
        // and arc angle in degrees.
        g.setColor(color[index]);
        if (fillFlag[index])
        {
          g.fillArc(posX[index], drawY, rectW[index], rectH[index],
            arcW[index], arcH[index]);
        }
        else
        {
          g.drawArc(posX[index], drawY, rectW[index], rectH[index],
            arcW[index], arcH[index]);
        }
        break;
      case SHAPE_LINE:
        g.setColor(color[index]);
        // For lines, rectW and rectH hold the end point, not a size.
        g.drawLine(posX[index], posY[index], rectW[index], rectH[index]);
        break;
      case SHAPE_TEXT:
        drawGlowText(g, text[index], posX[index], posY[index],
          anchor[index],
          color[index]);
        // Clears the string so the slot no longer holds it once drawn.
        text[index] = null;
        break;
      case SHAPE_IMAGE_REGION:
        // Forwards the source region and transform code; clipping and the map-or-cache choice
        // happen in drawTransformedImage.
        drawTransformedImage(g, imageId[index], posX[index], posY[index],
          srcX[index], srcY[index], srcW[index], srcH[index],
          anchor[index], transform[index]);
        break;
    }
  }

  public static boolean testBit(short bits, byte shift)
  {
    // Tests one bit: bits 6 with shift 1 gives true, with shift 0 gives false.
    return ((bits >> shift) & 0x1) == 1;
  }
}
