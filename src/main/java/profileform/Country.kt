package profileform

/** A country of the phone form, by its calling code. */
class CountryOption(val code: String?)

/** The country chosen in the phone form. */
class SelectedCountry(val option: CountryOption)
