package com.library.zts;
public class ZTSIcon {
 public static class ZTSDialog { public interface OnOkClickListener{} }
 public static class ZTSDialogRadio {}
 public static class ZTSIconArrayAdapterSmall<T> {}
 public static class ZTSIconOptions {}
 public static class ZTSIconPackHandleActivity extends android.app.ListActivity { public static class AppBinding{} }
 public static class ZTSIconPackSelect extends android.app.Activity {}
 public static class ZTSIconSelect extends android.app.Activity {}
}
