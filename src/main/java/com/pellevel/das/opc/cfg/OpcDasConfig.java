/*
 * Loads opcdas.properties from the config directory beside the working directory's parent and
 * builds the DataSource and DataDest views from it. readCSV then fills the point tables. load must
 * run first, because it stores the instance in the static field that readCSV reads. The getters
 * hand out the point collections themselves, and readCSV clears and refills them in place, so
 * anyone holding a returned collection sees the new contents.
 */
package com.pellevel.das.opc.cfg;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * description: 读取配置目录(user.dir 的上级目录/config)下的 opcdas.properties 和测点表
 */
public class OpcDasConfig {

	private static final String CONFIG_FILE = "opcdas.properties";

	/**
	 * Last instance built by load. readCSV works on it rather than on an instance passed in.
	 */
	private static OpcDasConfig config;

	private File configDir;

	private DataSource dataSource;

	private DataDest dataDest;

	private String redisListName;

	private String pointFile;

	/**
	 * Every non-blank CSV row, header included, with cells trimmed and unquoted.
	 */
	private List<List<String>> pointList = new ArrayList<List<String>>();

	/**
	 * Point names in file order, one per distinct name.
	 */
	private List<String> pointNameList = new ArrayList<String>();

	private Map<String, Integer> pointIdMap = new HashMap<String, Integer>();

	/**
	 * Maps a point name to its RT cell, which is empty when the header has no RT column.
	 */
	private Map<String, String> RTMap = new HashMap<String, String>();

	/**
	 * 读取配置文件, 读不到时抛出 RuntimeException
	 */
	public static OpcDasConfig load() {
		OpcDasConfig cfg = new OpcDasConfig();
		// Backslashes become slashes, so a user.dir of C:\das\bin gives the parent C:/das and the
		// config dir C:/das/config.
		String path = System.getProperty("user.dir").replaceAll("\\\\", "/");
		cfg.configDir = new File(new File(path).getParentFile(), "config");
		Properties p = new Properties();
		try {
			// Read through a UTF-8 Reader, because Properties.load(InputStream) would decode the
			// file as ISO-8859-1.
			Reader reader = new InputStreamReader(new FileInputStream(new File(cfg.configDir, CONFIG_FILE)), "UTF-8");
			try {
				p.load(reader);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("配置文件读取失败: " + cfg.configDir + "/" + CONFIG_FILE, e);
		}
		cfg.dataSource = new DataSource(p);
		cfg.dataDest = new DataDest(p);
		cfg.redisListName = p.getProperty("redis.listname", "opcdas").trim();
		cfg.pointFile = p.getProperty("datasource.pointfile", "points.csv").trim();
		// Published only after all fields are set.
		config = cfg;
		return cfg;
	}

	/**
	 * 读取测点表(首行为列名 ID,PN,RT...), 测点名为 prefix + PN + subfix
	 */
	public static void readCSV() throws IOException {
		// Uses the static instance stored by load. Before load has run, cfg is null.
		OpcDasConfig cfg = config;
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(cfg.configDir, cfg.pointFile)), "UTF-8"));
		List<List<String>> rows = new ArrayList<List<String>>();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Only the first line can carry a UTF-8 byte order mark. Stripping it stops the
				// mark from sticking to the first header cell, which would make indexOf miss that
				// column.
				if (rows.isEmpty() && line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
				if (line.trim().length() == 0) {
					continue;
				}
				List<String> row = new ArrayList<String>();
				// Limit -1 keeps trailing empty cells, so "a,b," yields three cells. Quotes are
				// stripped per cell only after the split.
				for (String cell : line.split(",", -1)) {
					cell = cell.trim();
					// Length over 1 leaves a lone quote as is, while "A1" becomes A1.
					if (cell.length() > 1 && cell.startsWith("\"") && cell.endsWith("\"")) {
						cell = cell.substring(1, cell.length() - 1);
					}
					row.add(cell);
				}
				rows.add(row);
			}
		} finally {
			reader.close();
		}
		// Cleared only after the file is fully read, so a failed read leaves the previous tables
		// in place.
		cfg.pointList.clear();
		cfg.pointNameList.clear();
		cfg.pointIdMap.clear();
		cfg.RTMap.clear();
		if (rows.isEmpty()) {
			return;
		}
		cfg.pointList.addAll(rows);
		List<String> head = rows.get(0);
		int id_index = head.indexOf("ID");
		int pn_index = head.indexOf("PN");
		int rt_index = head.indexOf("RT");
		// Row 0 is the header, so data rows start at 1.
		for (int i = 1; i < rows.size(); i++) {
			List<String> row = rows.get(i);
			// Example: prefix S1., PN TT01 and an empty subfix give S1.TT01.
			String name = cfg.dataSource.getPrefix() + row.get(pn_index) + cfg.dataSource.getSubfix();
			// When a name repeats, the first row wins for both ID and RT.
			if (cfg.pointIdMap.containsKey(name)) {
				continue;
			}
			cfg.pointNameList.add(name);
			cfg.pointIdMap.put(name, Integer.valueOf(row.get(id_index)));
			cfg.RTMap.put(name, rt_index < 0 ? "" : row.get(rt_index));
		}
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public DataDest getDataDest() {
		return dataDest;
	}

	public String getRedisListName() {
		return redisListName;
	}

	public List<List<String>> getPointList() {
		return pointList;
	}

	public List<String> getPointNameList() {
		return pointNameList;
	}

	public Map<String, Integer> getPointIdMap() {
		return pointIdMap;
	}

	public Map<String, String> getRTMap() {
		return RTMap;
	}
}
