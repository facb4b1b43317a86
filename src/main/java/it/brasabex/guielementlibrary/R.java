package it.brasabex.guielementlibrary;

public final class R {
  private R() {}

  public static final class attr {
    public static final int backgroundClear = 2130968645;

    public static final int backgroundSwitch = 2130968654;

    public static final int backgroundView = 2130968657;

    public static final int bgColor = 2130968691;

    public static final int bgTasti = 2130968692;

    public static final int bgTastiDivider = 2130968693;

    public static final int buttonElevention = 2130968720;

    public static final int clearImg = 2130968779;

    public static final int color = 2130968804;

    public static final int colorCalendar = 2130968808;

    public static final int colorLabel = 2130968815;

    public static final int colorText = 2130968867;

    public static final int decimali = 2130968932;

    public static final int delete = 2130968938;

    public static final int dividerAsCancel = 2130968947;

    public static final int fontSize = 2130969083;

    public static final int heightBt = 2130969098;

    public static final int hint = 2130969108;

    public static final int hintData = 2130969110;

    public static final int idText = 2130969128;

    public static final int imgCalendar = 2130969130;

    public static final int inCentesimi = 2130969131;

    public static final int isHour = 2130969142;

    public static final int items = 2130969177;

    public static final int label = 2130969182;

    public static final int labelSize = 2130969184;

    public static final int labelSwitch = 2130969186;

    public static final int labelToTop = 2130969187;

    public static final int layoutItem = 2130969195;

    public static final int margin = 2130969292;

    public static final int maxDecimali = 2130969348;

    public static final int radius = 2130969474;

    public static final int showClear = 2130969519;

    public static final int sizeLabel = 2130969537;

    public static final int sizeTasti = 2130969539;

    public static final int textColorTasti = 2130969665;

    public static final int textColorTastiDivider = 2130969666;

    public static final int textLabel = 2130969676;

    public static final int timeInterval = 2130969705;

    public static final int titleData = 2130969712;

    public static final int useZeroStart = 2130969765;

    public static final int widthBt = 2130969778;

    private attr() {}
  }

  public static final class color {
    public static final int baseColor = 2131099696;

    private color() {}
  }

  public static final class drawable {
    public static final int calendar_remove = 2131230885;

    public static final int digit_base_button = 2131230918;

    public static final int digit_base_button_sel = 2131230919;

    public static final int digit_base_button_selector = 2131230920;

    public static final int ic_calendar = 2131230975;

    public static final int ic_checkbox_check = 2131230992;

    public static final int ic_checkbox_indeterminate = 2131230993;

    public static final int ic_checkbox_uncheked = 2131230994;

    public static final int ic_remove_20 = 2131231127;

    private drawable() {}
  }

  public static final class id {
    public static final int INTERVAL_10 = 2131296262;

    public static final int INTERVAL_15 = 2131296263;

    public static final int INTERVAL_2 = 2131296264;

    public static final int INTERVAL_30 = 2131296265;

    public static final int INTERVAL_5 = 2131296266;

    public static final int NO_INTERVAL = 2131296270;

    public static final int clearDataCalendarL = 2131296716;

    public static final int doubleZero = 2131296874;

    public static final int eight = 2131296925;

    public static final int en = 2131296932;

    public static final int five = 2131296981;

    public static final int four = 2131296994;

    public static final int imgCalendarL = 2131297071;

    public static final int it = 2131297125;

    public static final int labelData = 2131297153;

    public static final int labelDataCalendarL = 2131297154;

    public static final int llBackground = 2131297277;

    public static final int llBackgroundCalendarL = 2131297278;

    public static final int llMainData = 2131297331;

    public static final int llMainDataL = 2131297332;

    public static final int nine = 2131297574;

    public static final int one = 2131297623;

    public static final int separetor = 2131297928;

    public static final int seven = 2131297936;

    public static final int six = 2131297950;

    public static final int spinnerCompat = 2131297973;

    public static final int three = 2131298138;

    public static final int two = 2131298234;

    public static final int txtDataCalendarL = 2131298262;

    public static final int txtLabel = 2131298304;

    public static final int viewSwitch = 2131298452;

    public static final int zero = 2131298472;

    private id() {}
  }

  public static final class layout {
    public static final int calculator_layout = 2131492919;

    public static final int date_time_layout = 2131492931;

    public static final int spinner_layout = 2131493314;

    public static final int switch_layout = 2131493317;

    private layout() {}
  }

  public static final class string {
    public static final int empty = 2131886868;

    private string() {}
  }

  public static final class styleable {
    public static final int[] CalculatorView = { 2130968692, 2130968693, 2130968720, 2130968932, 2130968947, 2130969098, 2130969128, 2130969131, 2130969292, 2130969539, 2130969665, 2130969666, 2130969765, 2130969778 };

    public static final int CalculatorView_bgTasti = 0x00000000;

    public static final int CalculatorView_bgTastiDivider = 0x00000001;

    public static final int CalculatorView_buttonElevention = 0x00000002;

    public static final int CalculatorView_decimali = 0x00000003;

    public static final int CalculatorView_dividerAsCancel = 0x00000004;

    public static final int CalculatorView_heightBt = 0x00000005;

    public static final int CalculatorView_idText = 0x00000006;

    public static final int CalculatorView_inCentesimi = 0x00000007;

    public static final int CalculatorView_margin = 0x00000008;

    public static final int CalculatorView_sizeTasti = 0x00000009;

    public static final int CalculatorView_textColorTasti = 0x0000000a;

    public static final int CalculatorView_textColorTastiDivider = 0x0000000b;

    public static final int CalculatorView_useZeroStart = 0x0000000c;

    public static final int CalculatorView_widthBt = 0x0000000d;

    public static final int[] DataTimePicker = { 2130968645, 2130968657, 2130968779, 2130968808, 2130969110, 2130969130, 2130969142, 2130969182, 2130969184, 2130969187, 2130969519, 2130969705, 2130969712 };

    public static final int DataTimePicker_backgroundClear = 0x00000000;

    public static final int DataTimePicker_backgroundView = 0x00000001;

    public static final int DataTimePicker_clearImg = 0x00000002;

    public static final int DataTimePicker_colorCalendar = 0x00000003;

    public static final int DataTimePicker_hintData = 0x00000004;

    public static final int DataTimePicker_imgCalendar = 0x00000005;

    public static final int DataTimePicker_isHour = 0x00000006;

    public static final int DataTimePicker_label = 0x00000007;

    public static final int DataTimePicker_labelSize = 0x00000008;

    public static final int DataTimePicker_labelToTop = 0x00000009;

    public static final int DataTimePicker_showClear = 0x0000000a;

    public static final int DataTimePicker_timeInterval = 0x0000000b;

    public static final int DataTimePicker_titleData = 0x0000000c;

    public static final int[] SpinnerView = { 2130968815, 2130969177, 2130969195, 2130969537, 2130969676 };

    public static final int SpinnerView_colorLabel = 0x00000000;

    public static final int SpinnerView_items = 0x00000001;

    public static final int SpinnerView_layoutItem = 0x00000002;

    public static final int SpinnerView_sizeLabel = 0x00000003;

    public static final int SpinnerView_textLabel = 0x00000004;

    public static final int[] SwitchView = { 2130968654, 2130968867, 2130969083, 2130969186 };

    public static final int SwitchView_backgroundSwitch = 0x00000000;

    public static final int SwitchView_colorText = 0x00000001;

    public static final int SwitchView_fontSize = 0x00000002;

    public static final int SwitchView_labelSwitch = 0x00000003;

    public static final int[] TagView = { 2130968691, 2130969474 };

    public static final int TagView_bgColor = 0x00000000;

    public static final int TagView_radius = 0x00000001;

    public static final int[] ThreeCheckBox = { 2130968804 };

    public static final int ThreeCheckBox_color = 0x00000000;

    public static final int[] editDecimalText = { 2130968938, 2130969348 };

    public static final int editDecimalText_delete = 0x00000000;

    public static final int editDecimalText_maxDecimali = 0x00000001;

    public static final int[] editTextData = { 2130969108 };

    public static final int editTextData_hint = 0x00000000;

    private styleable() {}
  }
}
