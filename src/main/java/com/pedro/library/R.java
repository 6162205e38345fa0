package com.pedro.library;

public final class R {
  private R() {}

  public static final class attr {
    private attr() {}

    public static int aspectRatioMode = 0x7f030001;
    public static int isFlipHorizontal = 0x7f030012;
    public static int isFlipVertical = 0x7f030013;
  }

  public static final class id {
    private id() {}

    public static int adjust = 0x7f070026;
    public static int fill = 0x7f07002f;
    public static int none = 0x7f07003b;
  }

  public static final class styleable {
    private styleable() {}

    public static int[] OpenGlView = {
      0x7f030001, 0x7f030012, 0x7f030013
    };
    public static int OpenGlView_aspectRatioMode = 0;
    public static int OpenGlView_isFlipHorizontal = 1;
    public static int OpenGlView_isFlipVertical = 2;
  }
}
