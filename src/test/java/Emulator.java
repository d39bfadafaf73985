/*
 * Supplies a J2SE device without a window, so tests can create canvases headless; start installs
 * it into DeviceFactory.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// The emulator's device without a window, so that a test can make the canvas (as org.microemu.app.Headless does).
final class Emulator implements EmulatorContext {
  private final DisplayComponent component = new NoUiDisplayComponent();
  private final InputMethod inputMethod = new J2SEInputMethod();
  private final DeviceDisplay display = new J2SEDeviceDisplay(this);
  private final FontManager fonts = new J2SEFontManager();

  /**
   * Only the first call installs a device, so any number of test classes may call it.
   */
  static void start() throws Exception {
    if (DeviceFactory.getDevice() == null) {
      J2SEDevice device = new J2SEDevice();
      device.init(new Emulator());
      DeviceFactory.setDevice(device);
    }
  }

  public DisplayComponent getDisplayComponent() {
    return component;
  }

  public InputMethod getDeviceInputMethod() {
    return inputMethod;
  }

  public DeviceDisplay getDeviceDisplay() {
    return display;
  }

  public FontManager getDeviceFontManager() {
    return fonts;
  }

  /**
   * Looks the name up on the class path relative to this class, or from the root when the name
   * starts with a slash.
   */
  public InputStream getResourceAsStream(String name) {
    return Emulator.class.getResourceAsStream(name);
  }

  /**
   * Platform requests are never served.
   */
  public boolean platformRequest(String url) {
    return false;
  }
}
