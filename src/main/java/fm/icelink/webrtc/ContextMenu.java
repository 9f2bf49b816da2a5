/*
 * Builds a right-click popup for a video control and keeps it in step with the stream in both
 * directions. attach fills the shared _menu and hooks _popup onto the control. The menu order is
 * layout scales (only for a VideoPanel), a separator, the microphone submenu, the camera submenu,
 * then the two mute check boxes. User choices go out through the callbacks given to attach. The
 * setters push state the other way, selecting items without running those callbacks, and detach
 * unhooks the mouse listener.
 */
package fm.icelink.webrtc;

import fm.SingleAction;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * The popup of a video panel: its layout scale, the local devices to capture from, and muting.
 */
class ContextMenu
{
    private final JPopupMenu _menu = new JPopupMenu();
    private final JCheckBoxMenuItem _audioMuted = new JCheckBoxMenuItem("Mute audio");
    private final JCheckBoxMenuItem _videoMuted = new JCheckBoxMenuItem("Mute video");
    private final JMenu _audioDevices = new JMenu("Microphone");
    private final JMenu _videoDevices = new JMenu("Camera");
    private Component _control;
    /**
     * Listens to both press and release because Swing reports the popup trigger on press on some
     * platforms and on release on others; the menu opens at the click point within the clicked
     * component.
     */
    private final MouseAdapter _popup = new MouseAdapter()
    {
        @Override
        public void mousePressed(MouseEvent e)
        {
            show(e);
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
            show(e);
        }

        private void show(MouseEvent e)
        {
            if (e.isPopupTrigger())
            {
                _menu.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    };

    public JPopupMenu getMenu()
    {
        return _menu;
    }

    /**
     * Fills the menu for the control (a VideoPanel gets its layout scales) and shows it on the
     * control's popup trigger. Device lists may be null: then no device choices are shown.
     */
    public void attach(Component control, int audioDeviceIndex, int videoDeviceIndex, String[] audioDevices, String[] videoDevices, SingleAction<Integer> onAudioDevice, SingleAction<Integer> onVideoDevice, final SingleAction<Boolean> onAudioMuted, final SingleAction<Boolean> onVideoMuted)
    {
        _control = control;
        if (control instanceof VideoPanel)
        {
            // Grouping the radio items makes choosing one scale deselect the others; the item for
            // the panel's current scale starts selected.
            ButtonGroup group = new ButtonGroup();
            for (final LayoutScale layoutScale : LayoutScale.values())
            {
                final VideoPanel panel = (VideoPanel)control;
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(layoutScale.name(), panel.getLayoutScale() == layoutScale);
                item.addActionListener(e -> panel.setLayoutScale(layoutScale));
                group.add(item);
                _menu.add(item);
            }
            _menu.addSeparator();
        }
        devices(_audioDevices, audioDevices, audioDeviceIndex, onAudioDevice);
        devices(_videoDevices, videoDevices, videoDeviceIndex, onVideoDevice);
        // The callback gets the check box state after the click has toggled it, so true means now
        // muted.
        _audioMuted.addActionListener(e -> onAudioMuted.invoke(_audioMuted.isSelected()));
        _videoMuted.addActionListener(e -> onVideoMuted.invoke(_videoMuted.isSelected()));
        _menu.add(_audioMuted);
        _menu.add(_videoMuted);
        control.addMouseListener(_popup);
    }

    private void devices(JMenu menu, String[] names, int selected, final SingleAction<Integer> onSelect)
    {
        if (names == null)
        {
            return;
        }
        // Each item reports its zero-based position in names; a selected index outside 0..length-1
        // leaves every item unselected at first.
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < names.length; i++)
        {
            final int number = i;
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(names[i], i == selected);
            item.addActionListener(e -> onSelect.invoke(number));
            group.add(item);
            menu.add(item);
        }
        _menu.add(menu);
    }

    public void detach()
    {
        if (_control != null)
        {
            // Only the mouse hook is removed; the items and their listeners stay in the menu.
            _control.removeMouseListener(_popup);
        }
    }

    public void setAudioDeviceNumber(int value)
    {
        select(_audioDevices, value);
    }

    public void setVideoDeviceNumber(int value)
    {
        select(_videoDevices, value);
    }

    /**
     * setSelected on a grouped radio item deselects its siblings but fires no action event, so
     * onSelect is not invoked; an index out of range, such as -1, is ignored.
     */
    private static void select(JMenu menu, int index)
    {
        if (index >= 0 && index < menu.getItemCount())
        {
            ((AbstractButton)menu.getItem(index)).setSelected(true);
        }
    }

    /**
     * setSelected does not fire the action listener, so syncing the box does not call onAudioMuted
     * back.
     */
    public void setAudioMuted(boolean value)
    {
        _audioMuted.setSelected(value);
    }

    public void setVideoMuted(boolean value)
    {
        _videoMuted.setSelected(value);
    }
}
