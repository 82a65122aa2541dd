/*
 * The basin hub script that the wsf command line runs once for each command. Bound: basins (the
 * basin names), cmd (the command's letter) and work (the workspace folder). For each basin it
 * reads simulation/<basin>/basin.properties and hands the settings to the tools:
 *   u  brineRex POR, then LAPSE, on station_data (with stations, begin, end)
 *   r  RegCoeffDebias over hindcast/ into output/<basin>/forecast/regcoeff_<MM-dd>.csv
 *   f  ForecastRaw on esp/summary.csv into output/<basin>/forecast/
 *   d  DK in the basin folder, its output files under output/<basin>/
 *   p  a PNG for each regcoeff table of fcst_periods: obs_vol against fc_vol_50, 50% line
 */
import java.text.SimpleDateFormat

import oms3.io.DataIO
import oms3.util.Dates

import org.jfree.chart.ChartFactory
import org.jfree.chart.ChartUtils
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer
import org.jfree.data.xy.XYSeries
import org.jfree.data.xy.XYSeriesCollection

import dk.DK
import utils.ForecastRaw
import utils.RegCoeffDebias

/** The basin's setting, or an error naming it. */
String setting(Properties p, File dir, String key) {
    def v = p.getProperty(key)
    if (v == null || v.trim().isEmpty()) {
        throw new IllegalArgumentException("missing setting '" + key + "' in " + new File(dir, "basin.properties"))
    }
    return v.trim()
}

/** The file, or an error naming it. */
File input(File f) {
    if (!f.exists()) {
        throw new FileNotFoundException("input not found: " + f)
    }
    return f
}

/** "{1.0, 2.0}" as numbers. */
List<Double> numbers(String array) {
    return array.replaceAll(/[{}]/, "").split(",").collect { it.trim().toDouble() }
}

for (String basin : basins) {
    def dir = new File(work, "simulation/" + basin)
    def out = new File(work, "output/" + basin)
    def p = new Properties()
    input(new File(dir, "basin.properties")).withReader { p.load(it) }
    println "Basin " + basin + ", command " + cmd

    switch (cmd as String) {
    case "u":
        def data = input(new File(dir, setting(p, dir, "station_data"))).path
        def args = [data, setting(p, dir, "stations"), setting(p, dir, "begin"), setting(p, dir, "end")]
        brinerex.Main.main((["POR"] + args) as String[])
        brinerex.Main.main((["LAPSE"] + args) as String[])
        break
    case "r":
        def hindcast = new File(dir, "hindcast")
        def years = input(hindcast).listFiles().findAll { it.isDirectory() }.sort()
        if (years.isEmpty()) {
            throw new FileNotFoundException("no hindcast folders in " + hindcast)
        }
        // The file is named after the forecast date, the second esp_dates entry.
        def esp = DataIO.properties(input(new File(years[0], "summary.csv")), "esp").getInfo().get("esp_dates")
        def fcDate = new SimpleDateFormat("MM-dd").format(Dates.parseESPDates(esp)[1])
        def r = new RegCoeffDebias()
        r.setOuputFolder(hindcast.path)
        r.setFcDates(setting(p, dir, "fcst_periods"))
        r.setRegcoeffFile(new File(out, "forecast/regcoeff_" + fcDate + ".csv").path)
        r.run()
        break
    case "f":
        def f = new ForecastRaw()
        f.setEspsummary(input(new File(dir, "esp/summary.csv")).path)
        f.setFcFolder(new File(out, "forecast").path)
        f.setFcPeriods(setting(p, dir, "fcst_periods"))
        f.run()
        break
    case "d":
        out.mkdirs()
        def dk = new DK()
        dk.setDir(dir.path)
        dk.setElevation_grid_file(setting(p, dir, "elevation_grid_file"))
        dk.setInput_data_file(setting(p, dir, "input_data_file"))
        dk.setZone_grid_file(setting(p, dir, "zone_grid_file"))
        dk.setType_of_data(setting(p, dir, "type_of_data").toInteger())
        dk.setRegression_method(setting(p, dir, "regression_method").toInteger())
        dk.setOutput_file(new File(out, setting(p, dir, "output_file")).absolutePath)
        dk.setZone_output_file(new File(out, setting(p, dir, "zone_output_file")).absolutePath)
        dk.run()
        break
    case "p":
        def periods = setting(p, dir, "fcst_periods").split(/[\s,;]+/)
        def files = new File(out, "forecast").listFiles({ d, n -> n.startsWith("regcoeff_") && n.endsWith(".csv") } as FilenameFilter)
        for (File rc : (files ?: []).sort()) {
            for (String period : periods) {
                def d = Dates.splitDuration(period)
                def name = "regcoeff_" + d[0] + "/" + d[1]
                if (!DataIO.tableExists(name, rc)) {
                    continue
                }
                def t = DataIO.table(rc, name)
                def fc = numbers(t.getInfo().get("fc_vol_50"))
                def obs = numbers(t.getInfo().get("obs_vol"))
                def row = t.rows().find { it[1] == "50%" }
                def years = new XYSeries("obs_vol")
                fc.eachWithIndex { v, i -> years.add(v, obs[i]) }
                def line = new XYSeries("50% regression")
                [fc.min(), fc.max()].each { line.add(it, row[3].toDouble() + row[2].toDouble() * it) }
                def data = new XYSeriesCollection()
                data.addSeries(years)
                data.addSeries(line)
                def chart = ChartFactory.createScatterPlot(basin + " " + name, "fc_vol_50 (acre-feet)", "obs_vol (acre-feet)", data)
                def lines = new XYLineAndShapeRenderer()
                lines.setSeriesLinesVisible(0, false)
                lines.setSeriesShapesVisible(1, false)
                chart.getXYPlot().setRenderer(lines)
                def png = new File(rc.parentFile, rc.name.replace(".csv", "_" + d[0] + "_" + d[1] + ".png"))
                ChartUtils.saveChartAsPNG(png, chart, 640, 480)
                println "Generated " + png
            }
        }
        break
    }
}
