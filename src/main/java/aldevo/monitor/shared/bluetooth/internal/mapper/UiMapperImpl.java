/*
 * Routes tag values to widget slots. setRenderer stores the renderer and at once has it create the
 * configured widgets. After that, renderData looks up each tag's UiVariable and passes the value
 * along with its widget reference, position and font size.
 */
package aldevo.monitor.shared.bluetooth.internal.mapper;

import java.util.Collection;
import java.util.Map;

import aldevo.monitor.shared.bluetooth.configuration.UiVariable;
import aldevo.monitor.shared.bluetooth.configuration.UiWidget;

public class UiMapperImpl implements UiMapper {
	
	private UiRenderer renderer;
	private final Collection<UiWidget> widgets;
	private final Map<String, UiVariable> tagToAndroidUi;
	boolean setup = false;
	
	
	public UiMapperImpl(Collection<UiWidget> widgets, Map<String, UiVariable> tagToAndroidUi) {
		this.widgets = widgets;
		this.tagToAndroidUi = tagToAndroidUi;
	}
	
	@Override
	public void renderData(String tag, String data) {
		assert renderer != null : "Renderer must be defined";
		UiVariable ui = tagToAndroidUi.get(tag);
		// Tags without a UiVariable are dropped silently, so values for unmapped tags never reach
		// the renderer.
		if (ui != null) {
			renderer.setValue(ui.widgetRef, ui.positionInWidget, data, ui.measurementFontSize);
		}
	}

	private void doSetup(Collection<UiWidget> widgets, Collection<UiVariable> ui) {
		if(renderer == null) {
			throw new IllegalStateException("Initialize the renderer BEFORE calling do setup");
		}
		renderer.createWidgets(widgets, ui);
	}
	
	@Override
	public void setRenderer(UiRenderer renderer) {
		this.renderer = renderer;
		// Passing null makes doSetup throw IllegalStateException, after the field has already been
		// set to null.
		doSetup(widgets, tagToAndroidUi.values());
		setup = true;
	}
}
