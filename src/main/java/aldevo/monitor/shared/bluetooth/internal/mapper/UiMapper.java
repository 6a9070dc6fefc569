/*
 * Connects mapped tag values to a display: a UiMapper is given a renderer and forwards named
 * values to it, while a UiRenderer builds widgets and writes each value into a widget slot.
 */
package aldevo.monitor.shared.bluetooth.internal.mapper;

import java.util.Collection;

import aldevo.monitor.shared.bluetooth.configuration.UiVariable;
import aldevo.monitor.shared.bluetooth.configuration.UiWidget;

public interface UiMapper {
	
	public interface UiRenderer {
		void createWidgets(Collection<UiWidget> widgets, Collection<UiVariable> ui);
		void setValue(String widgetRef, int positionInWidget, String data, String measurementFontSize);
	}

	public void renderData(String name, String data);
	
	public void setRenderer(UiRenderer renderer);
	
	
}
