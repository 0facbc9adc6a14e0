/*
 * Exposes a native Android Button to React under the name "TAButton". Each instance starts with
 * the label "Login" and white text, then takes its label from the "text" prop. A tap is forwarded
 * to JavaScript as a direct "onClick" event. The event name passed to receiveEvent must match the
 * key exported by getExportedCustomDirectEventTypeConstants, or the JS handler never fires.
 */
package com.allania.host.tabutton;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.util.Map;

public class TAButtonManager extends SimpleViewManager<Button> {

    public static final String REACT_CLASS = "TAButton";
    /**
     * The application context supplies the JS event emitter used when a button is tapped.
     */
    ReactApplicationContext mCallerContext;

    Button taButton;

    public TAButtonManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected Button createViewInstance(final ThemedReactContext context) {

        Button button = new Button(context);
        button.setText("Login");
        button.setBackgroundColor(110074006);
        button.setTextColor(Color.WHITE);

        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The event targets the view by the id React assigns to it, so each rendered
                // button reports only its own taps; no payload is sent.
                mCallerContext.getJSModule(RCTEventEmitter.class).receiveEvent(button.getId(), "onClick", null);
            }
        });

        return button;
    }

    @Override
    public @androidx.annotation.Nullable Map getExportedCustomDirectEventTypeConstants() {
        // Maps the native event "onClick" to the JS prop of the same name.
        return MapBuilder.of("onClick", MapBuilder.of("registrationName", "onClick"));
    }

    /**
     * React calls this each time the "text" prop changes, replacing the default label set in
     * createViewInstance.
     */
    @ReactProp(name = "text")
    public void setText(Button button,String value) {
        button.setText(value);
    }
}
