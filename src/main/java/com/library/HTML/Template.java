package com.library.HTML;
public class Template {}
