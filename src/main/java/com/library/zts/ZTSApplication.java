package com.library.zts;
public class ZTSApplication extends android.app.Application {}
