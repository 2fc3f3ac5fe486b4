package bank

import widgets.BankEntry

/** The exchange rates that the news card's currency ticker runs. */
class BankData(val rates: Array<BankEntry>)
