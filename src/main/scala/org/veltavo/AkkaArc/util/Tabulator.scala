package org.veltavo.AkkaArc.util

/**
 * Lays rows of cells out as a text table whose columns are aligned.
 */
object Tabulator {
  def format(rows: Seq[Seq[Any]]): String = {
    val cells = rows.map(_.map(String.valueOf(_)))
    val widths = (0 until (0 +: cells.map(_.size)).max).map(i => cells.flatMap(_.lift(i)).map(_.length).max)
    cells.map(row => row.zip(widths).map { case (cell, width) => cell.padTo(width, ' ') }.mkString("|", "|", "|")).mkString("\n")
  }
}
