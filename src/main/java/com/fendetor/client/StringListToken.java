package com.fendetor.client;

import java.util.ArrayList;

import reflect.GenericType;

class StringListToken extends GenericType<ArrayList<String>> {}
