package com.library.HTML.Tmpl.Element;
public abstract class Conditional extends Element {}
