package viewsource

class ViewPeriod(val uid: Any? = null)
