/* native-lib: the library that LoadCellActivity loads at start. The app declares no native method. */
