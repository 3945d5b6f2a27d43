// Stand-in for the maker's base activity library (com.acp.localpreferences.widgets), which no
// registry serves: a plain AppCompatActivity with the lifecycle methods its subclasses override.
package com.acp.localpreferences.widgets;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
