// Stand-in for the maker's base service library (com.acp.localpreferences.widgets), which no
// registry serves: a plain Service; AppService overrides the lifecycle methods it needs.
package com.acp.localpreferences.widgets;

import android.app.Service;

public abstract class BaseService extends Service {
}
