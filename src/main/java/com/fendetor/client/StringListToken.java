/*
 * Gson type token capturing ArrayList<String> so generic lists deserialize correctly.
 */
package com.fendetor.client;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

class StringListToken extends TypeToken<ArrayList<String>> {}
