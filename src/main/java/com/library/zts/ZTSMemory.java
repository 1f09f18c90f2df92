package com.library.zts;
public class ZTSMemory {}
