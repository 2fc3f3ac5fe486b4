package servicespage

/** A discount on the services' period, in percent. */
class Discount(val percent: Int)
