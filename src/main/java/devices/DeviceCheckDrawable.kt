package devices

/** The devices form's check box mark: the Hilt devices screen's check box drawable (filled when checked). */
typealias DeviceCheckDrawable = CheckboxDrawable
