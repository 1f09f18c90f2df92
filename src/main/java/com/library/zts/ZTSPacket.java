package com.library.zts;
public class ZTSPacket {
 public static class CustomDialogParams{} public enum ESendAnyEmailTypes{Message,Html,MessageAsAttachment,Text}
 public static class EmailAttachments{} public static class DialogWebView{ public enum EContentInputType{} public static class CustomDialogParams{}}
 public static class BufferedMessage{} public static class Zip{ public static class TextFileListItem{}} public static class Files{}
 public static class Serializing{ public static class GsonFactory{}} public static class imgHandle{} public static class errorReporter{} public static class ErrorReporter{}
 public static class ZTSProgressThread{} public static class ZtsEditTextPreference{} public static class ZtsListPreference{} public static class Prefs{}
 public interface OnThreadRunListener{} public interface OnThreadHandleMessageListener{}
}
